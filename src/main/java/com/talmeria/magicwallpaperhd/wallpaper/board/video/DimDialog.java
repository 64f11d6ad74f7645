package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class DimDialog extends Dialog {
   public DimDialog(Context context) {
      super(context, 2131821254);
      this.setCanceledOnTouchOutside(false);
      this.setContentView(2131492930);
      this.findViewById(2131296442).setOnClickListener(new View.OnClickListener() {
         @Override
         public void onClick(View view) {
            DimDialog.this.dismiss();
         }
      });
      // Starts from the window's current attributes so only the size changes: full width (-1,
      // MATCH_PARENT) and content height (-2, WRAP_CONTENT).
      WindowManager.LayoutParams params = new WindowManager.LayoutParams();
      Window window = this.getWindow();
      window.setDimAmount(0.4F);
      params.copyFrom(window.getAttributes());
      params.width = -1;
      params.height = -2;
      window.setAttributes(params);
   }
}
