/*
 * Shows a dialog in the DimDialogStyle theme with a close button that dismisses it. Touches
 * outside the dialog don't close it. The dialog spans the full screen width at its content's
 * height and darkens the content behind it.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.talmeria.magicwallpaperhd.R;

public class DimDialog extends Dialog {
   public DimDialog(Context context) {
      super(context, R.style.DimDialogStyle);
      this.setCanceledOnTouchOutside(false);
      this.setContentView(R.layout.dialog_dim);
      this.findViewById(R.id.dim_close).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            DimDialog.this.dismiss();
         }
      });
      // Starts from the window's current attributes so only the size changes: full width and
      // content height.
      WindowManager.LayoutParams params = new WindowManager.LayoutParams();
      Window window = this.getWindow();
      // This is set before the attributes are copied, so the 0.4 dim is carried into params and
      // survives setAttributes.
      window.setDimAmount(0.4F);
      params.copyFrom(window.getAttributes());
      params.width = WindowManager.LayoutParams.MATCH_PARENT;
      params.height = WindowManager.LayoutParams.WRAP_CONTENT;
      window.setAttributes(params);
   }
}
