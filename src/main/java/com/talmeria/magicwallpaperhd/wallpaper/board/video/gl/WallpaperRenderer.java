/*
 * Renders a layered parallax wallpaper with OpenGL ES 2.0 through the GLSurfaceView renderer
 * callbacks. setImagePaths records up to three image files and flags setup as pending.
 * onSurfaceCreated, and onSurfaceChanged while not initialized, then call initGl, which links two
 * shader programs, fills the shared quad vertex buffer and runs loadTextures. loadTextures picks
 * either four bundled asset images or the supplied files, uploads them and posts a
 * ThemeLoadedEvent. Each onDrawFrame reads a TiltState, moves the camera with it and draws the
 * layers in index order with drawPlain or, for 4096-wide images whose right half feeds a mask
 * texture, drawLayer.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video.gl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.util.Log;

import com.talmeria.magicwallpaperhd.wallpaper.board.video.AppSettings;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.EventReporter;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.ThemeConfig;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.event.ThemeLoadedEvent;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation.OrientationProvider;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation.TiltState;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import org.greenrobot.eventbus.EventBus;

/**
 * Every GL call here needs the renderer's GL context current on the calling thread; GLSurfaceView
 * runs the three Renderer callbacks that way, and release also issues GL calls.
 */
class WallpaperRenderer implements GLSurfaceView.Renderer {
   /**
    * Direct, native-order copy of quadVertices shared by both draw methods, which point attributes
    * at float 0 for positions and float 3 for texture coordinates with a 20-byte (five-float)
    * stride.
    */
   private FloatBuffer vertexBuffer;
   /**
    * An empty or null first path selects the bundled default theme; the second and third paths are
    * only examined when the first is non-empty.
    */
   private String wallpaperPath;
   private String secondPath;
   private String thirdPath;
   /**
    * Set by setImagePaths and not cleared anywhere here; initGl does nothing until it is true.
    */
   private boolean pendingSetup;
   /**
    * Rebuilt by every loadTextures call and read by onDrawFrame and drawPlain to choose the theme
    * and per-layer drawing path.
    */
   private ThemeConfig themeConfig;
   public static final String TAG = "b";
   private final Context appContext;
   /**
    * Called at the end of every onSurfaceChanged, after projection, view, tilt and GL setup are
    * done.
    */
   public ResetListener listener;
   /**
    * Eye distance along z, set to 3.25 in onSurfaceChanged; onDrawFrame subtracts tiltMagnitude so
    * stronger tilt moves the eye closer.
    */
   private float cameraZ;
   /**
    * Converts tilt readings to world units; starts at 0.01 and is replaced by sensitivity level /
    * 10000 in onSurfaceChanged, so level 50 gives 0.005.
    */
   private float parallaxScale;
   /**
    * Up vector and look-at target; onSurfaceChanged resets them to up +Y and target (0,0,-1),
    * which onDrawFrame uses every frame.
    */
   private float upZ;
   private float upY;
   private float upX;
   private float centerZ;
   private float centerY;
   private float centerX;
   /**
    * Frustum bounds computed in onSurfaceChanged from the aspect ratio and passed to
    * Matrix.frustumM.
    */
   private float frustumTop;
   private float frustumBottom;
   private float frustumRight;
   private float frustumLeft;
   private boolean initialized;
   /**
    * Per-layer parallax factor for the three file layers; layer 0 moves most (0.3) and layer 2
    * least (0.05).
    */
   private float[] layerSpeeds;
   private int gyroOffsetLoc;
   /**
    * Handles for the plain program, which samples the texture directly and discards fully
    * transparent fragments.
    */
   private int plainProgram;
   private int plainPosAttrib;
   private int plainTexAttrib;
   private int plainMvpLoc;
   private int plainTexLoc;
   /**
    * Handles for the layered program, which also samples a mask on texture unit 1 and reads the
    * mGyro uniform.
    */
   private int layeredProgram;
   private int layeredPosAttrib;
   private int layeredTexAttrib;
   private int layeredMvpLoc;
   private int layeredTexLoc;
   private int layeredMaskTexLoc;
   /**
    * Scratch matrices reused on every draw so no per-frame matrix allocation is needed; the draw
    * methods compute mvp = projection * view * model.
    */
   private final float[] projectionMatrix;
   private final float[] viewMatrix;
   private final float[] mvpMatrix;
   private final float[] viewModelMatrix;
   private final float[] modelMatrix;
   /**
    * Two triangles of five floats each (x, y, z, u, v) covering the square -1..1 at z 0, with v =
    * 0 at y = +1 so bitmap row 0 appears at the top. Both triangles wind counter-clockwise, e.g.
    * (-1,1) to (-1,-1) to (1,1), so they survive the back-face culling set in onSurfaceCreated.
    */
   private final float[] quadVertices;
   /**
    * Per-layer x/y scale for file layers; paired with layerOffsets, layer 0 sits deepest (z -2)
    * and is scaled most (2.28).
    */
   private final float[] nearLayerScales;
   /**
    * Per-layer z translation for file layers and for the default theme in modes 0 and 1.
    */
   private final float[] layerOffsets;
   /**
    * Four-entry depth and scale tables used only by drawPlain when the bundled default theme with
    * four images is shown.
    */
   private final float[] fitLayerOffsets;
   private final float[] fitLayerScales;
   /**
    * Four colour textures (enough for the default theme's four images) and three mask textures,
    * one per file layer.
    */
   private int[] textureIds;
   private int[] maskTextureIds;
   /**
    * May be null; onDrawFrame then uses a neutral TiltState, and in onSurfaceChanged the resulting
    * exception is caught and replaced the same way.
    */
   private OrientationProvider tiltSource;
   private TiltState tilt;
   private boolean active;
   private float rotationDeg;
   private int surfaceVersion;
   private float parallaxOffset;
   /**
    * Selects the placement branch in both draw methods: 0 pushes a layer along z by its offset, 1
    * shifts it along x by speed times offset, 2 places it at its fixed depth.
    */
   private int drawMode;
   /**
    * Length of the tilt vector divided by 200; a tilt of (30, 40) gives 50 / 200 = 0.25, putting
    * the eye at 3.25 - 0.25 = 3.0.
    */
   private float tiltMagnitude;

   /**
    * Only stores defaults and the context; no GL calls happen here, and the context is used only
    * to open bundled assets.
    */
   public WallpaperRenderer(Context context) {
      this.parallaxScale = 0.01F;
      this.upZ = 0.0F;
      this.upY = 1.0F;
      this.upX = 0.0F;
      this.centerZ = -1.0F;
      this.centerY = 0.0F;
      this.centerX = 0.0F;
      this.initialized = false;
      this.layerSpeeds = new float[]{0.3F, 0.15F, 0.05F};
      this.projectionMatrix = new float[16];
      this.viewMatrix = new float[16];
      this.mvpMatrix = new float[16];
      this.viewModelMatrix = new float[16];
      this.modelMatrix = new float[16];
      this.quadVertices = new float[]{-1.0F, 1.0F, 0.0F, 0.0F, 0.0F, -1.0F, -1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 1.0F, 0.0F, -1.0F, -1.0F, 0.0F, 0.0F, 1.0F, 1.0F, -1.0F, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 1.0F, 0.0F};
      this.nearLayerScales = new float[]{2.28F, 1.85F, 1.42F};
      this.layerOffsets = new float[]{-2.0F, -1.0F, -0.5F};
      this.fitLayerOffsets = new float[]{-2.2F, -1.95F, -1.7F, -1.5F};
      this.fitLayerScales = new float[]{2.35F, 2.3F, 2.2F, 2.1F};
      this.tiltSource = null;
      this.tilt = new TiltState();
      this.active = true;
      this.rotationDeg = 0.0F;
      this.surfaceVersion = 0;
      this.parallaxOffset = 0.0F;
      this.drawMode = 2;
      this.appContext = context;
   }

   private float hypot(float x, float y) {
      return (float)Math.sqrt(x * x + y * y);
   }

   /**
    * Returns 0 when the shader cannot be created or fails to compile, deleting the failed shader
    * so callers can treat 0 as failure.
    */
   private int compileShader(int type, String source) {
      int shader = GLES20.glCreateShader(type);
      if (shader != 0) {
         GLES20.glShaderSource(shader, source);
         GLES20.glCompileShader(shader);
         int[] status = new int[1];
         GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
         if (status[0] == 0) {
            GLES20.glDeleteShader(shader);
            shader = 0;
         }
      }

      return shader;
   }

   /**
    * Returns 0 if either shader fails to compile or the program fails to link; a non-zero result
    * is a linked program ready for location lookups.
    */
   private int linkProgram(String vertexSource, String fragmentSource) {
      int vertexShader = this.compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
      if (vertexShader == 0) {
         return 0;
      } else {
         int fragmentShader = this.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
         if (fragmentShader == 0) {
            return 0;
         } else {
            int program = GLES20.glCreateProgram();
            if (program != 0) {
               GLES20.glAttachShader(program, vertexShader);
               GLES20.glAttachShader(program, fragmentShader);
               GLES20.glLinkProgram(program);
               int[] status = new int[1];
               GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
               if (status[0] != GLES20.GL_TRUE) {
                  GLES20.glDeleteProgram(program);
                  program = 0;
               }
            }

            return program;
         }
      }
   }

   /**
    * Throws when the name has no location, which also happens when the program is 0 after a failed
    * link; initGl does not catch it, so initialized stays false.
    */
   private int getAttribLocation(int program, String name) {
      int location = GLES20.glGetAttribLocation(program, name);
      if (location == -1) {
         throw new RuntimeException("Could not get attrib location for " + name);
      } else {
         return location;
      }
   }

   /**
    * Same contract as getAttribLocation; a uniform that the compiler removes as unused also yields
    * -1 and throws.
    */
   private int getUniformLocation(int program, String name) {
      int location = GLES20.glGetUniformLocation(program, name);
      if (location == -1) {
         throw new RuntimeException("Could not get attrib location for " + name);
      } else {
         return location;
      }
   }

   /**
    * Deletes any previous set first so repeated loads do not accumulate texture names; the new
    * names hold no image until uploadTexture fills them.
    */
   private void createTextures(int count) {
      if (this.textureIds != null) {
         GLES20.glDeleteTextures(this.textureIds.length, this.textureIds, 0);
      }

      this.textureIds = new int[count];
      GLES20.glGenTextures(count, this.textureIds, 0);
   }

   private void createMaskTextures(int count) {
      if (this.maskTextureIds != null) {
         GLES20.glDeleteTextures(this.maskTextureIds.length, this.maskTextureIds, 0);
      }

      this.maskTextureIds = new int[count];
      GLES20.glGenTextures(count, this.maskTextureIds, 0);
   }

   // Uploads the 2048x2048 slice at the given column index of the bitmap into the texture.
   private void uploadTexture(int textureUnit, int textureId, int slice, Bitmap source) {
      try {
         // Slice 0 copies x 0..2047 and slice 1 copies x 2048..4095, so slice 1 needs a width of
         // at least 4096 and every slice needs at least 2048 rows. Smaller images make
         // createBitmap throw, which the catch below prints, leaving the texture without an image.
         int left = 2048 * slice;
         Bitmap part = Bitmap.createBitmap(source, left, 0, 2048, 2048);
         // glTexParameter calls apply to the texture currently bound on the active unit, so the
         // bind must come first.
         GLES20.glActiveTexture(textureUnit);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
         GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
         GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
         // 2048 is a power of two, so OpenGL ES 2.0 permits REPEAT wrapping; displaced coordinates
         // past 0..1 wrap around instead of clamping.
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
         GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
         // GL keeps its own copy of the pixels, which is why the slice can be recycled straight
         // after.
         GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, part, 0);
         part.recycle();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Runs the full setup only after setImagePaths; onSurfaceCreated calls it for every new
    * surface, whose fresh context holds none of the earlier GL objects.
    */
   private void initGl() {
      if (this.pendingSetup) {
         // Plain shader pair: position times MVP, and a fragment discarded when its sampled alpha
         // is exactly 0.
         String vertexSource = "uniform mat4 uMVPMatrix; attribute vec4 aPosition; attribute vec2 aTextureCoord; varying vec2 vTextureCoord; void main() {  gl_Position = uMVPMatrix * aPosition;   vTextureCoord = aTextureCoord; } ";
         String fragmentSource = "precision mediump float; varying vec2 vTextureCoord; uniform sampler2D sTexture; void main() {   gl_FragColor = texture2D(sTexture, vTextureCoord); if(gl_FragColor.a == 0.0){discard;} } ";
         this.plainProgram = this.linkProgram(vertexSource, fragmentSource);
         this.plainPosAttrib = this.getAttribLocation(this.plainProgram, "aPosition");
         this.plainTexAttrib = this.getAttribLocation(this.plainProgram, "aTextureCoord");
         this.plainMvpLoc = this.getUniformLocation(this.plainProgram, "uMVPMatrix");
         this.plainTexLoc = this.getUniformLocation(this.plainProgram, "sTexture");
         vertexSource = "uniform mat4 uMVPMatrix; attribute vec4 aPosition; attribute vec2 aTextureCoord; varying vec2 vTextureCoord; varying vec2 mGyro; void main() {   gl_Position = uMVPMatrix * aPosition;   vTextureCoord = aTextureCoord; } ";
         // Displacement is mGyro times the mask's green channel: green 0 samples the colour
         // texture unshifted, green 1 shifts it by the full mGyro.
         fragmentSource = "precision mediump float; varying vec2 vTextureCoord; uniform sampler2D sTexture; uniform sampler2D fTexture; uniform vec2 mGyro; void main() {   vec4 mapColor = texture2D(fTexture, vTextureCoord);   vec2 displacement = vec2(mGyro * mapColor.g) ;   gl_FragColor = texture2D(sTexture, vTextureCoord+displacement); if(gl_FragColor.a == 0.0){discard;} } ";
         this.layeredProgram = this.linkProgram(vertexSource, fragmentSource);
         this.layeredPosAttrib = this.getAttribLocation(this.layeredProgram, "aPosition");
         this.layeredTexAttrib = this.getAttribLocation(this.layeredProgram, "aTextureCoord");
         this.layeredMvpLoc = this.getUniformLocation(this.layeredProgram, "uMVPMatrix");
         this.layeredTexLoc = this.getUniformLocation(this.layeredProgram, "sTexture");
         this.layeredMaskTexLoc = this.getUniformLocation(this.layeredProgram, "fTexture");
         this.gyroOffsetLoc = this.getUniformLocation(this.layeredProgram, "mGyro");
         // 30 floats times 4 bytes gives 120 bytes; glVertexAttribPointer with a Buffer needs
         // direct, native-order memory.
         this.vertexBuffer = ByteBuffer.allocateDirect(this.quadVertices.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
         this.vertexBuffer.put(this.quadVertices).position(0);

         // A failed texture load is reported but initialized is still set, so drawing proceeds
         // with whatever textures did upload.
         try {
            this.loadTextures();
         } catch (Exception e) {
            e.printStackTrace();
            EventReporter.logPageName("initResErr");
         }

         this.initialized = true;
      }
   }

   /**
    * Draws one layer with the plain program; layer indexes textureIds and the scale tables, and
    * offset's meaning depends on mode.
    */
   private void drawPlain(int layer, float offset, int mode) {
      if (this.textureIds != null) {
         GLES20.glUseProgram(this.plainProgram);
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[layer]);
         this.vertexBuffer.position(0);
         GLES20.glVertexAttribPointer(this.plainPosAttrib, 3, GLES20.GL_FLOAT, false, 20, this.vertexBuffer);
         GLES20.glEnableVertexAttribArray(this.plainPosAttrib);
         this.vertexBuffer.position(3);
         GLES20.glVertexAttribPointer(this.plainTexAttrib, 2, GLES20.GL_FLOAT, false, 20, this.vertexBuffer);
         GLES20.glEnableVertexAttribArray(this.plainTexAttrib);
         // translateM post-multiplies, so the translation is applied before the scale: x and y
         // shifts grow by the layer scale while z (scale 1) is unchanged. In mode 1, tiltX 100,
         // speed 0.3 and parallaxScale 0.01 give 0.3, which becomes about 0.68 after scaling by
         // 2.28.
         Matrix.setIdentityM(this.modelMatrix, 0);
         if (this.themeConfig.defaultTheme) {
            Matrix.scaleM(this.modelMatrix, 0, this.fitLayerScales[layer], this.fitLayerScales[layer], 1.0F);
         } else {
            Matrix.scaleM(this.modelMatrix, 0, this.nearLayerScales[layer], this.nearLayerScales[layer], 1.0F);
         }

         // A mode other than 0, 1 or 2 leaves only the scale, so the quad stays at z 0.
         if (mode != 0) {
            if (mode != 1) {
               if (mode == 2) {
                  if (this.themeConfig.defaultTheme) {
                     Matrix.translateM(this.modelMatrix, 0, 0.0F, 0.0F, this.fitLayerOffsets[layer]);
                  } else {
                     Matrix.translateM(this.modelMatrix, 0, 0.0F, 0.0F, this.layerOffsets[layer]);
                  }
               }
            } else {
               Matrix.translateM(this.modelMatrix, 0, this.tilt.getTiltX() * this.layerSpeeds[layer] * this.parallaxScale + this.layerSpeeds[layer] * offset, this.tilt.getTiltY() * this.layerSpeeds[layer] * this.parallaxScale, this.layerOffsets[layer]);
            }
         } else {
            // Mode 0 adds tilt parallax in x/y and moves the layer along z by offset instead of
            // sideways.
            Matrix.translateM(this.modelMatrix, 0, this.tilt.getTiltX() * this.layerSpeeds[layer] * this.parallaxScale, this.tilt.getTiltY() * this.layerSpeeds[layer] * this.parallaxScale, this.layerOffsets[layer] + offset);
         }

         // modelMatrix and viewModelMatrix are overwritten on each call, so the results must be
         // used before the next layer is drawn.
         Matrix.multiplyMM(this.viewModelMatrix, 0, this.viewMatrix, 0, this.modelMatrix, 0);
         Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionMatrix, 0, this.viewModelMatrix, 0);
         GLES20.glUniformMatrix4fv(this.plainMvpLoc, 1, false, this.mvpMatrix, 0);
         GLES20.glUniform1i(this.plainTexLoc, 0);
         // Six vertices form the two triangles of the quad.
         GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
      }

   }

   /**
    * Draws a file layer whose image came with a mask; it always uses nearLayerScales and
    * layerOffsets and does not consult defaultTheme. Tilt does not enter its translation, only the
    * mGyro uniform.
    */
   private void drawLayer(int layer, float offset, int mode) {
      // Colour goes to unit 0 and mask to unit 1; each sampler uniform is set to its unit number
      // while this program is in use.
      if (this.textureIds != null && this.maskTextureIds != null) {
         GLES20.glUseProgram(this.layeredProgram);
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.textureIds[layer]);
         GLES20.glUniform1i(this.layeredTexLoc, 0);
         GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.maskTextureIds[layer]);
         GLES20.glUniform1i(this.layeredMaskTexLoc, 1);
         this.vertexBuffer.position(0);
         GLES20.glVertexAttribPointer(this.layeredPosAttrib, 3, GLES20.GL_FLOAT, false, 20, this.vertexBuffer);
         GLES20.glEnableVertexAttribArray(this.layeredPosAttrib);
         this.vertexBuffer.position(3);
         GLES20.glVertexAttribPointer(this.layeredTexAttrib, 2, GLES20.GL_FLOAT, false, 20, this.vertexBuffer);
         GLES20.glEnableVertexAttribArray(this.layeredTexAttrib);
         Matrix.setIdentityM(this.modelMatrix, 0);
         Matrix.scaleM(this.modelMatrix, 0, this.nearLayerScales[layer], this.nearLayerScales[layer], 1.0F);
         if (mode != 0) {
            if (mode != 1) {
               if (mode == 2) {
                  Matrix.translateM(this.modelMatrix, 0, 0.0F, 0.0F, this.layerOffsets[layer]);
               }
            } else {
               Matrix.translateM(this.modelMatrix, 0, this.layerSpeeds[layer] * offset, 0.0F, this.layerOffsets[layer]);
            }
         } else {
            Matrix.translateM(this.modelMatrix, 0, 0.0F, 0.0F, this.layerOffsets[layer] + offset);
         }

         Matrix.multiplyMM(this.viewModelMatrix, 0, this.viewMatrix, 0, this.modelMatrix, 0);
         Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionMatrix, 0, this.viewModelMatrix, 0);
         GLES20.glUniformMatrix4fv(this.layeredMvpLoc, 1, false, this.mvpMatrix, 0);
         // Displacement applied in the fragment shader, scaled by the mask's green channel.
         float[] gyroOffset = new float[]{this.tilt.getTiltX() * this.layerSpeeds[layer] * this.parallaxScale / 1.5F, -(this.tilt.getTiltY() * this.layerSpeeds[layer] * this.parallaxScale / 1.5F)};
         // For tilt (100, 50), layer 0 and parallaxScale 0.01 the uniform is (0.02, -0.01) in
         // texture units, so a green value of 1 shifts sampling by 2% of the width. y is negated
         // because v grows downward while world y grows upward.
         GLES20.glUniform2fv(this.gyroOffsetLoc, 1, gyroOffset, 0);
         GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
      }

   }

   private void loadTextures() {
      // Textures are recreated on every load, discarding those from an earlier theme.
      this.createTextures(4);
      this.createMaskTextures(3);
      this.themeConfig = new ThemeConfig();
      BitmapFactory.Options options = new BitmapFactory.Options();
      // inJustDecodeBounds reads only the dimensions into outWidth without decoding pixels;
      // options is reused for all three files, so outWidth is overwritten each time.
      options.inJustDecodeBounds = true;
      int width;
      if (TextUtils.isEmpty(this.wallpaperPath)) {
         this.themeConfig.defaultTheme = true;
      } else {
         BitmapFactory.decodeFile(this.wallpaperPath, options);
         width = options.outWidth;
         // Only a width of exactly 4096 marks an image as colour plus mask; any other width is
         // uploaded as a single 2048-pixel slice.
         if (width == 4096) {
            this.themeConfig.first4k = true;
         }

         if (!TextUtils.isEmpty(this.secondPath)) {
            this.themeConfig.hasSecond = true;
            BitmapFactory.decodeFile(this.secondPath, options);
            width = options.outWidth;
            if (width == 4096) {
               this.themeConfig.second4k = true;
            }
         }

         if (!TextUtils.isEmpty(this.thirdPath)) {
            this.themeConfig.hasThird = true;
            BitmapFactory.decodeFile(this.thirdPath, options);
            width = options.outWidth;
            if (width == 4096) {
               this.themeConfig.third4k = true;
            }
         }
      }

      // Default theme: four bundled images go into colour textures 0 to 3, each as slice 0, and no
      // masks are uploaded.
      if (this.themeConfig.defaultTheme) {
         Log.e(TAG, "default theme");
         InputStream stream = null;
         Bitmap bitmap = null;

         try {
            stream = this.appContext.getAssets().open("flower.jpg");
            bitmap = BitmapFactory.decodeStream(stream);
         } catch (IOException e) {
            e.printStackTrace();
            EventReporter.logPageName("decode_def_fail0");
         } finally {
            try {
               stream.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         // Each upload goes through texture unit 0, the same unit drawPlain samples from.
         this.uploadTexture(GLES20.GL_TEXTURE0, this.textureIds[0], 0, bitmap);
         bitmap.recycle();

         try {
            stream = this.appContext.getAssets().open("flower1.png");
            bitmap = BitmapFactory.decodeStream(stream);
         } catch (IOException e) {
            e.printStackTrace();
            EventReporter.logPageName("decode_def_fail1");
         } finally {
            try {
               stream.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         this.uploadTexture(GLES20.GL_TEXTURE0, this.textureIds[1], 0, bitmap);
         bitmap.recycle();

         try {
            stream = this.appContext.getAssets().open("flower2.png");
            bitmap = BitmapFactory.decodeStream(stream);
         } catch (IOException e) {
            e.printStackTrace();
            EventReporter.logPageName("decode_def_fail2");
         } finally {
            try {
               stream.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         this.uploadTexture(GLES20.GL_TEXTURE0, this.textureIds[2], 0, bitmap);
         bitmap.recycle();

         try {
            stream = this.appContext.getAssets().open("flower3.png");
            bitmap = BitmapFactory.decodeStream(stream);
         } catch (IOException e) {
            e.printStackTrace();
            EventReporter.logPageName("decode_def_fail3");
         } finally {
            try {
               stream.close();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }

         this.uploadTexture(GLES20.GL_TEXTURE0, this.textureIds[3], 0, bitmap);
         bitmap.recycle();
      } else {
         // A file that fails to decode returns null and is skipped, leaving that layer's texture
         // without an image while the rest still load.
         Bitmap bitmap = BitmapFactory.decodeFile(this.wallpaperPath);
         if (bitmap != null) {
            this.uploadTexture(GLES20.GL_TEXTURE0, this.textureIds[0], 0, bitmap);
            if (this.themeConfig.first4k) {
               // The right half of a 4096-wide image becomes the mask on unit 1, matching the unit
               // drawLayer binds it to.
               this.uploadTexture(GLES20.GL_TEXTURE1, this.maskTextureIds[0], 1, bitmap);
            }

            bitmap.recycle();
         }

         if (this.themeConfig.hasSecond) {
            bitmap = BitmapFactory.decodeFile(this.secondPath);
            if (bitmap != null) {
               this.uploadTexture(GLES20.GL_TEXTURE0, this.textureIds[1], 0, bitmap);
               if (this.themeConfig.second4k) {
                  this.uploadTexture(GLES20.GL_TEXTURE1, this.maskTextureIds[1], 1, bitmap);
               }

               bitmap.recycle();
            }
         }

         if (this.themeConfig.hasThird) {
            bitmap = BitmapFactory.decodeFile(this.thirdPath);
            if (bitmap != null) {
               this.uploadTexture(GLES20.GL_TEXTURE0, this.textureIds[2], 0, bitmap);
               if (this.themeConfig.third4k) {
                  this.uploadTexture(GLES20.GL_TEXTURE1, this.maskTextureIds[2], 1, bitmap);
               }

               bitmap.recycle();
            }
         }
      }

      // Posted through the default EventBus from the GL thread once uploads are done, including
      // when some decodes failed.
      EventBus.getDefault().post(new ThemeLoadedEvent());
   }

   /**
    * Clears initialized first so onDrawFrame stops drawing; if vertexBuffer was never created the
    * resulting exception is caught after the programs and textures are deleted. Deleting program 0
    * is ignored by GL.
    */
   public void release() {
      this.initialized = false;

      try {
         GLES20.glDeleteProgram(this.plainProgram);
         GLES20.glDeleteProgram(this.layeredProgram);
         if (this.textureIds != null) {
            GLES20.glDeleteTextures(this.textureIds.length, this.textureIds, 0);
            this.textureIds = null;
         }

         if (this.maskTextureIds != null) {
            GLES20.glDeleteTextures(this.maskTextureIds.length, this.maskTextureIds, 0);
            this.maskTextureIds = null;
         }

         this.vertexBuffer.clear();
         this.vertexBuffer = null;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Accepts null, in which case frames are drawn with a neutral TiltState.
    */
   public void setTiltSource(OrientationProvider orientationProvider) {
      this.tiltSource = orientationProvider;
   }

   /**
    * Only stores the paths; they are loaded by the next initGl, which runs on the next
    * onSurfaceCreated, or on onSurfaceChanged after release.
    */
   public void setImagePaths(String first, String second, String third) {
      this.wallpaperPath = first;
      this.secondPath = second;
      this.thirdPath = third;
      this.pendingSetup = true;
   }

   @Override
   public void onDrawFrame(GL10 gl) {
      // Draws nothing until initGl completed and textures exist, so frames before setup or after
      // release are skipped.
      if (this.initialized) {
         if (this.textureIds != null) {
            OrientationProvider provider = this.tiltSource;
            if (provider != null) {
               try {
                  // Any exception from the provider is replaced by a neutral TiltState so the
                  // frame is still drawn.
                  this.tilt = provider.getOrientation(false);
               } catch (Exception e) {
                  this.tilt = new TiltState();
               }
            } else {
               this.tilt = new TiltState();
            }

            this.tiltMagnitude = this.hypot(this.tilt.getTiltX(), this.tilt.getTiltY()) / 200.0F;
            // The eye moves with tilt while the target stays at (0,0,-1); tiltX 100 with
            // parallaxScale 0.01 puts the eye at x 1.5, and nearer layers appear to shift less
            // than deeper ones.
            Matrix.setLookAtM(this.viewMatrix, 0, this.tilt.getTiltX() * this.parallaxScale * 1.5F, this.tilt.getTiltY() * this.parallaxScale * 1.5F, this.cameraZ - this.tiltMagnitude, this.centerX, this.centerY, this.centerZ, this.upX, this.upY, this.upZ);

            try {
               // With depth testing disabled, draw order decides overlap: layer 0 first and the
               // highest index last, each covering earlier ones where it is not discarded.
               if (this.themeConfig.defaultTheme) {
                  this.drawPlain(0, 0.0F, this.drawMode);
                  this.drawPlain(1, 0.0F, this.drawMode);
                  this.drawPlain(2, 0.0F, this.drawMode);
                  this.drawPlain(3, 0.0F, this.drawMode);
               } else {
                  // In mode 0 the first layer's offset sign is flipped and the second layer gets
                  // 0, so the layers move apart in depth instead of together.
                  if (this.themeConfig.first4k) {
                     float firstOffset;
                     if (this.drawMode == 0) {
                        firstOffset = -this.parallaxOffset;
                     } else {
                        firstOffset = this.parallaxOffset;
                     }

                     this.drawLayer(0, firstOffset, this.drawMode);
                  } else {
                     this.drawPlain(0, -this.parallaxOffset, this.drawMode);
                  }

                  if (this.themeConfig.hasSecond) {
                     if (this.themeConfig.second4k) {
                        float secondOffset;
                        if (this.drawMode == 0) {
                           secondOffset = 0.0F;
                        } else {
                           secondOffset = this.parallaxOffset;
                        }

                        this.drawLayer(1, secondOffset, this.drawMode);
                     } else {
                        this.drawPlain(1, 0.0F, this.drawMode);
                     }
                  }

                  if (this.themeConfig.hasThird) {
                     if (this.themeConfig.third4k) {
                        this.drawLayer(2, this.parallaxOffset, this.drawMode);
                     } else {
                        this.drawPlain(2, this.parallaxOffset, this.drawMode);
                     }
                  }
               }
            } catch (Exception e) {
               e.printStackTrace();
               EventReporter.logPageName("drawErr");
            }

         }
      }
   }

   @Override
   public void onSurfaceChanged(GL10 gl, int width, int height) {
      this.surfaceVersion = 1;
      AppSettings settings = AppSettings.getInstance();
      // Sensitivity is reread on every surface change, e.g. level 100 gives 0.01.
      this.parallaxScale = settings.getSensitivityLevel() / 10000.0F;
      this.rotationDeg = 360.0F;
      GLES20.glViewport(0, 0, width, height);
      float aspect = (float)width / (float)height;
      this.cameraZ = 3.25F;
      float halfHeight;
      // Both branches use the same base half-extent k for the smaller screen dimension: aspect 0.5
      // gives top k and right 0.5k, aspect 2 gives top k/2 and right k.
      if (aspect < 1.0F) {
         halfHeight = (float)(Math.tan(9676708.558846053D) * 1036831949.0D);
         this.frustumTop = halfHeight;
         halfHeight = -halfHeight;
         this.frustumBottom = halfHeight;
         this.frustumLeft = halfHeight * aspect;
         this.frustumRight = this.frustumTop * aspect;
      }

      if (aspect >= 1.0F) {
         halfHeight = (float)(Math.tan(9676708.558846053D) * 1036831949.0D) / aspect;
         this.frustumTop = halfHeight;
         halfHeight = -halfHeight;
         this.frustumBottom = halfHeight;
         this.frustumLeft = halfHeight * aspect;
         this.frustumRight = this.frustumTop * aspect;
      }

      // Near 0.9 and far 50 keep the deepest layer in view: from z 3.25 the quad at z -2 is 5.25
      // away, and tilt only brings the eye slightly closer.
      Matrix.frustumM(this.projectionMatrix, 0, this.frustumLeft, this.frustumRight, this.frustumBottom, this.frustumTop, 0.9F, 50.0F);
      this.upZ = 0.0F;
      this.upY = 1.0F;
      this.upX = 0.0F;
      this.centerZ = -1.0F;
      this.centerY = 0.0F;
      this.centerX = 0.0F;
      // A straight-on view until the first onDrawFrame replaces it with the tilted camera.
      Matrix.setLookAtM(this.viewMatrix, 0, 0.0F, 0.0F, this.cameraZ, 0.0F, 0.0F, -1.0F, 0.0F, 1.0F, 0.0F);

      try {
         // The axis map is refreshed before reading so the first tilt matches the new surface; a
         // null source or a failing read falls back to a neutral TiltState.
         this.tiltSource.refreshAxisMap();
         this.tilt = this.tiltSource.getOrientation(true);
      } catch (Exception e) {
         this.tilt = new TiltState();
         e.printStackTrace();
      }

      // Runs setup here only when not initialized, for example after release; otherwise the
      // objects from onSurfaceCreated are kept.
      if (!this.initialized) {
         this.initGl();
      }

      if (this.listener != null) {
         this.listener.onReset();
      }

      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
   }

   @Override
   public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      // The blend function ONE, ONE_MINUS_SRC_ALPHA suits premultiplied-alpha bitmap pixels, and
      // with depth testing off each layer blends over earlier ones in draw order.
      GLES20.glEnable(GLES20.GL_DITHER);
      GLES20.glDisable(GLES20.GL_DEPTH_TEST);
      GLES20.glEnable(GLES20.GL_BLEND);
      GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      GLES20.glEnable(GLES20.GL_CULL_FACE);
      GLES20.glCullFace(GLES20.GL_BACK);
      GLES20.glFrontFace(GLES20.GL_CCW);
      this.initGl();
   }

   /**
    * Invoked from onSurfaceChanged on the GL thread, once per surface change, after the renderer
    * has been set up.
    */
   public interface ResetListener {
      void onReset();
   }
}
