/*
 * Renders a layered parallax wallpaper with OpenGL ES 2.0: textured quads at different depths are
 * drawn back to front, while the camera eye and some texture lookups follow device tilt.
 * onSurfaceCreated sets blend and cull state, builds two shader programs, allocates texture names
 * and loads the images named in AppSettings, or bundled assets when the first path is empty.
 * onSurfaceChanged sets the projection and view. Each onDrawFrame then either reloads textures
 * after requestInit or polls the OrientationProvider and draws. Program, location and texture ids
 * are static, so all instances share them.
 */
package com.talmeria.magicwallpaperhd.wallpaper.board.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.opengl.Matrix;
import android.text.TextUtils;
import android.util.Log;

import com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation.OrientationProvider;
import com.talmeria.magicwallpaperhd.wallpaper.board.video.orientation.TiltState;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * The three Renderer callbacks run on the GL thread. requestInit, setTiltSource and
 * updateGyroScale only set fields, which take effect when the next frame reads them.
 */
public class WallpaperRenderer implements GLSurfaceView.Renderer {
   public static final String logTag = "i";
   /**
    * Up vector for both view matrices. Only the eye position ever moves; the camera keeps y up.
    */
   private float lookUpZ = 0.0F;
   private float lookUpY = 1.0F;
   private float lookUpX = 0.0F;
   /**
    * Locations in the plain program, filled by initPrograms after each link.
    */
   private static int mainMvpLoc;
   private static int mainTextureLoc;
   private static int mainPositionLoc;
   private static int mainTexCoordLoc;
   private static int mainProgram;
   /**
    * Locations in the displacement program: gyroFTextureLoc is the map sampler on unit 1 and
    * gyroOffsetLoc is the vec2 tilt offset.
    */
   private static int gyroFTextureLoc;
   private static int gyroTextureLoc;
   private static int gyroMvpLoc;
   private static int gyroPositionLoc;
   private static int gyroTexCoordLoc;
   private static int gyroProgram;
   private static int gyroOffsetLoc;
   /**
    * Per-layer tilt weights, set in loadTextures to 0.3, 0.15 and 0.05, so layer 0 moves most.
    * Like mainScales and mainZOffsets it has three entries, so layer 3 is only safe in mode 2
    * under the default theme, which reads themeScales and themeZOffsets instead.
    */
   private float[] layerAmplitudes;
   /**
    * Fixed at 0 and 1; secondIndex is the layer index used for the second wallpaper.
    */
   private final int firstIndex;
   private final int secondIndex;
   /**
    * Look-at target: the camera always faces toward negative z.
    */
   private float lookCenterZ = -1.0F;
   private float lookCenterY = 0.0F;
   private float lookCenterX = 0.0F;
   private ThemeConfig themeState;
   /**
    * Set by requestInit and consumed by the next onDrawFrame, which reloads textures instead of
    * drawing. onSurfaceCreated clears it after its own load.
    */
   private boolean needsInit = false;
   private final Context context;
   /**
    * Colour texture per layer. The default theme fills all four; user images fill layers 0-2.
    * primaryHeights holds each texture's uploaded height, where 0 means no storage yet.
    */
   private static int[] primaryTextures;
   private int[] primaryHeights = new int[]{0, 0, 0, 0};
   /**
    * Displacement maps for layers 0-2, taken from the right half of 4096-wide images. The shader
    * samples only their green channel.
    */
   private static int[] secondaryTextures;
   private int[] secondaryHeights = new int[]{0, 0, 0};
   private int vertexShader;
   private int fragmentShader;
   public FrameReadyListener readyListener;
   private final float[] projectionMatrix = new float[16];
   private final float[] viewMatrix = new float[16];
   private final float[] mvpMatrix = new float[16];
   private final float[] viewModelMatrix = new float[16];
   private final float[] modelMatrix = new float[16];
   /**
    * Two triangles covering a 2x2 square at z=0, with five floats per vertex (x, y, z, u, v), so
    * the stride is 20 bytes. Both wind counter-clockwise seen from +z, which back-face culling
    * with CCW front faces keeps. v is 0 on the top edge, so the bitmap's first row sits at the
    * top.
    */
   private final float[] quadVertices = new float[]{-1.0F, 1.0F, 0.0F, 0.0F, 0.0F, -1.0F, -1.0F, 0.0F, 0.0F, 1.0F, 1.0F, 1.0F, 0.0F, 1.0F, 0.0F, -1.0F, -1.0F, 0.0F, 0.0F, 1.0F, 1.0F, -1.0F, 0.0F, 1.0F, 1.0F, 1.0F, 1.0F, 0.0F, 1.0F, 0.0F};
   private FloatBuffer vertexBuffer;
   /**
    * Scale and depth for layers 0-2 of user images: the farthest layer sits at z -2 with the
    * largest scale, the nearest at -0.5 with the smallest.
    */
   private final float[] mainScales = new float[]{2.28F, 1.85F, 1.42F};
   private final float[] mainZOffsets = new float[]{-2.0F, -1.0F, -0.5F};
   /**
    * Set in onSurfaceChanged from the surface aspect ratio.
    */
   private float frustumTop;
   private float frustumBottom;
   private float frustumLeft;
   private float frustumRight;
   /**
    * Depth and scale for the four default-theme layers, used by drawPlainLayer in place of
    * mainZOffsets and mainScales.
    */
   private final float[] themeZOffsets = new float[]{-2.2F, -1.95F, -1.7F, -1.5F};
   private final float[] themeScales = new float[]{2.35F, 2.3F, 2.2F, 2.1F};
   /**
    * Converts raw tilt to scene units. updateGyroScale replaces it with sensitivity / 10000, so
    * level 100 gives 0.01, the starting value.
    */
   private static float gyroScale = 0.01F;
   private OrientationProvider tiltSource = null;
   private TiltState tiltState = new TiltState();
   private float rotationAngle = 0.0F;
   private float tiltMagnitude;
   /**
    * Eye distance along z, set to 3.25 in onSurfaceChanged. onDrawFrame pulls the eye closer by
    * tiltMagnitude.
    */
   private float cameraZ;
   private float startScale = 0.0F;
   /**
    * Passed as -offset to layer 0 and +offset to layer 2. Both layer methods ignore offset in mode
    * 2, which every draw in onDrawFrame uses.
    */
   private float parallaxOffset = 0.0F;

   public WallpaperRenderer(Context context) {
      this.firstIndex = 0;
      this.secondIndex = 1;
      this.context = context;
   }

   /**
    * Euclidean length of (x, y); for example, (30, 40) gives 50.
    */
   private float magnitude(float x, float y) {
      return (float)Math.sqrt(x * x + y * y);
   }

   /**
    * Returns 0 when the shader can't be created or fails to compile, and a failed shader is
    * deleted.
    */
   private int compileShader(int type, String source) {
      compileFailed: {
         int shader = GLES20.glCreateShader(type);
         if (shader != 0) {
            GLES20.glShaderSource(shader, source);
            GLES20.glCompileShader(shader);
            int[] status = new int[1];
            GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
            if (status[0] == 0) {
               GLES20.glDeleteShader(shader);
               break compileFailed;
            }
         }

         return shader;
      }

      return 0;
   }

   /**
    * Compiles both stages and links them, returning 0 if any step fails; a failed link deletes the
    * program. The shader ids are kept in fields, so after initPrograms they refer to the second
    * program's shaders.
    */
   private int linkProgram(String vertexSource, String fragmentSource) {
      this.vertexShader = this.compileShader(GLES20.GL_VERTEX_SHADER, vertexSource);
      if (this.vertexShader == 0) {
         return 0;
      } else {
         this.fragmentShader = this.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
         if (this.fragmentShader == 0) {
            return 0;
         } else {
            int program = GLES20.glCreateProgram();
            if (program != 0) {
               GLES20.glAttachShader(program, this.vertexShader);
               GLES20.glAttachShader(program, this.fragmentShader);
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
    * Replaces any earlier ids with count fresh names. Their heights go back to 0, so storage is
    * sized later by the first upload.
    */
   private void allocPrimaryTextures(int count) {
      // primaryTextures is static, so names from an earlier call are deleted before the new array
      // replaces them.
      if (primaryTextures != null) {
         GLES20.glDeleteTextures(primaryTextures.length, primaryTextures, 0);
      }

      primaryTextures = new int[count];
      this.primaryHeights = new int[count];
      GLES20.glGenTextures(primaryTextures.length, primaryTextures, 0);
   }

   // Draws a layer whose displacement map (green channel) shifts the texture by the tilt.
   private void drawDisplacedLayer(int layer, float offset, int mode) {
      // Draws nothing until both texture arrays exist. sTexture reads the colour texture on unit 0
      // and fTexture reads the map on unit 1.
      if (primaryTextures != null && secondaryTextures != null) {
         GLES20.glUseProgram(gyroProgram);
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, primaryTextures[layer]);
         GLES20.glUniform1i(gyroTextureLoc, 0);
         GLES20.glActiveTexture(GLES20.GL_TEXTURE1);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondaryTextures[layer]);
         GLES20.glUniform1i(gyroFTextureLoc, 1);
         ((Buffer) this.vertexBuffer).position(0);
         // Both attributes read the same interleaved buffer: position 0 starts at x,y,z and
         // position 3 at u,v of the first vertex, each advancing by the 20-byte stride.
         GLES20.glVertexAttribPointer(gyroPositionLoc, 3, GLES20.GL_FLOAT, false, 20, this.vertexBuffer);
         GLES20.glEnableVertexAttribArray(gyroPositionLoc);
         ((Buffer) this.vertexBuffer).position(3);
         GLES20.glVertexAttribPointer(gyroTexCoordLoc, 2, GLES20.GL_FLOAT, false, 20, this.vertexBuffer);
         GLES20.glEnableVertexAttribArray(gyroTexCoordLoc);
         Matrix.setIdentityM(this.modelMatrix, 0);
         // Only x and y are scaled, so the later translate alone sets depth. Mode 0 adds offset to
         // the depth, mode 1 shifts x by offset times the layer amplitude, and mode 2 ignores
         // offset. The quad itself never moves with tilt here.
         Matrix.scaleM(this.modelMatrix, 0, this.mainScales[layer], this.mainScales[layer], 1.0F);
         switch(mode) {
         case 0:
            Matrix.translateM(this.modelMatrix, 0, 0.0F, 0.0F, this.mainZOffsets[layer] + offset);
            break;
         case 1:
            Matrix.translateM(this.modelMatrix, 0, offset * this.layerAmplitudes[layer], 0.0F, this.mainZOffsets[layer]);
            break;
         case 2:
            Matrix.translateM(this.modelMatrix, 0, 0.0F, 0.0F, this.mainZOffsets[layer]);
         }

         // multiplyMM takes the left factor first, so this builds projection × view × model and
         // vertices get the model transform first.
         Matrix.multiplyMM(this.viewModelMatrix, 0, this.viewMatrix, 0, this.modelMatrix, 0);
         Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionMatrix, 0, this.viewModelMatrix, 0);
         GLES20.glUniformMatrix4fv(gyroMvpLoc, 1, false, this.mvpMatrix, 0);
         // Texture-space shift for the shader, scaled by layer amplitude and gyroScale and divided
         // by 1.5, with y negated. For example, tiltX 30 on layer 0 with gyroScale 0.01 gives 30 ×
         // 0.3 × 0.01 / 1.5 = 0.06, so a map texel with green 1 samples 0.06 of the texture width
         // to the side.
         GLES20.glUniform2fv(gyroOffsetLoc, 1, new float[]{this.tiltState.getTiltX() * this.layerAmplitudes[layer] * gyroScale / 1.5F, -(this.tiltState.getTiltY() * this.layerAmplitudes[layer] * gyroScale / 1.5F)}, 0);
         GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
      }
   }

   // Uploads the 2048x2048 tile at column tileIndex of the bitmap.
   private void uploadPrimaryBitmap(int layer, int tileIndex, Bitmap source) {
      // The source must be at least (tileIndex + 1) × 2048 wide and 2048 tall, or createBitmap
      // throws. Tile 1 of a 4096-wide image covers x 2048-4095.
      Bitmap tile = Bitmap.createBitmap(source, tileIndex * 2048, 0, 2048, 2048);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, primaryTextures[layer]);
      GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      // With REPEAT, coordinates pushed past an edge by the displacement wrap to the opposite side
      // instead of clamping.
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
      // A matching height means the texture already has storage of this size, so only the pixels
      // are replaced. Heights start at 0 for each new set of names, so the first upload always
      // allocates.
      if (tile.getHeight() == this.primaryHeights[layer]) {
         GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, tile);
      } else {
         GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, tile, 0);
      }

      // The height is recorded after the upload so the next load of the same size reuses the
      // storage. Only the tile copy is recycled here; the caller recycles source.
      this.primaryHeights[layer] = tile.getHeight();
      tile.recycle();
   }

   /**
    * -1 means the name is not an active attribute of the linked program, for example one the
    * compiler dropped as unused. Throwing here stops drawing with a wrong location.
    */
   private int requireAttribLocation(int program, String name) {
      int location = GLES20.glGetAttribLocation(program, name);
      if (location == -1) {
         throw new RuntimeException("Could not get attrib location for " + name);
      } else {
         return location;
      }
   }

   private void allocSecondaryTextures(int count) {
      if (secondaryTextures != null) {
         GLES20.glDeleteTextures(secondaryTextures.length, secondaryTextures, 0);
      }

      secondaryTextures = new int[count];
      this.secondaryHeights = new int[count];
      GLES20.glGenTextures(secondaryTextures.length, secondaryTextures, 0);
   }

   /**
    * Draws one layer with the plain program on unit 0 and needs only primaryTextures. Unlike
    * drawDisplacedLayer it moves the whole quad by tilt in modes 0 and 1. Under the default theme
    * it uses themeScales and, in mode 2, themeZOffsets.
    */
   private void drawPlainLayer(int layer, float offset, int mode) {
      if (primaryTextures != null) {
         GLES20.glUseProgram(mainProgram);
         GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
         GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, primaryTextures[layer]);
         ((Buffer) this.vertexBuffer).position(0);
         // Same interleaved layout as in drawDisplacedLayer: position 0 for x,y,z, position 3 for
         // u,v.
         GLES20.glVertexAttribPointer(mainPositionLoc, 3, GLES20.GL_FLOAT, false, 20, this.vertexBuffer);
         GLES20.glEnableVertexAttribArray(mainPositionLoc);
         ((Buffer) this.vertexBuffer).position(3);
         GLES20.glVertexAttribPointer(mainTexCoordLoc, 2, GLES20.GL_FLOAT, false, 20, this.vertexBuffer);
         GLES20.glEnableVertexAttribArray(mainTexCoordLoc);
         Matrix.setIdentityM(this.modelMatrix, 0);
         if (this.themeState.defaultTheme) {
            Matrix.scaleM(this.modelMatrix, 0, this.themeScales[layer], this.themeScales[layer], 1.0F);
         } else {
            Matrix.scaleM(this.modelMatrix, 0, this.mainScales[layer], this.mainScales[layer], 1.0F);
         }

         switch(mode) {
         case 0:
            // The quad shifts by tilt × amplitude × gyroScale; tiltX 30 on layer 0 with gyroScale
            // 0.01 moves it 0.09 in x. Mode 0 also adds offset to the depth.
            Matrix.translateM(this.modelMatrix, 0, this.tiltState.getTiltX() * this.layerAmplitudes[layer] * gyroScale, this.tiltState.getTiltY() * this.layerAmplitudes[layer] * gyroScale, this.mainZOffsets[layer] + offset);
            break;
         case 1:
            Matrix.translateM(this.modelMatrix, 0, this.tiltState.getTiltX() * this.layerAmplitudes[layer] * gyroScale + this.layerAmplitudes[layer] * offset, this.tiltState.getTiltY() * this.layerAmplitudes[layer] * gyroScale, this.mainZOffsets[layer]);
            break;
         case 2:
            if (this.themeState.defaultTheme) {
               Matrix.translateM(this.modelMatrix, 0, 0.0F, 0.0F, this.themeZOffsets[layer]);
            } else {
               Matrix.translateM(this.modelMatrix, 0, 0.0F, 0.0F, this.mainZOffsets[layer]);
            }
         }

         Matrix.multiplyMM(this.viewModelMatrix, 0, this.viewMatrix, 0, this.modelMatrix, 0);
         Matrix.multiplyMM(this.mvpMatrix, 0, this.projectionMatrix, 0, this.viewModelMatrix, 0);
         GLES20.glUniformMatrix4fv(mainMvpLoc, 1, false, this.mvpMatrix, 0);
         GLES20.glUniform1i(mainTextureLoc, 0);
         GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, 6);
      }
   }

   /**
    * Same tiling and storage reuse as uploadPrimaryBitmap, but into the layer's map texture,
    * tracked by secondaryHeights.
    */
   private void uploadSecondaryBitmap(int layer, int tileIndex, Bitmap source) {
      Bitmap tile = Bitmap.createBitmap(source, tileIndex * 2048, 0, 2048, 2048);
      GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, secondaryTextures[layer]);
      GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_REPEAT);
      GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_REPEAT);
      if (tile.getHeight() == this.secondaryHeights[layer]) {
         GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, tile);
      } else {
         GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, tile, 0);
      }

      this.secondaryHeights[layer] = tile.getHeight();
      tile.recycle();
   }

   /**
    * Uniform counterpart of requireAttribLocation: a uniform the compiler removed as unused also
    * returns -1 and throws.
    */
   private int requireUniformLocation(int program, String name) {
      int location = GLES20.glGetUniformLocation(program, name);
      if (location == -1) {
         throw new RuntimeException("Could not get attrib location for " + name);
      } else {
         return location;
      }
   }

   private void initPrograms() {
      // Plain program: transforms the quad by uMVPMatrix and samples sTexture. Texels with alpha
      // exactly 0 are discarded, so they write nothing.
      String vertexSource = "uniform mat4 uMVPMatrix; attribute vec4 aPosition; attribute vec2 aTextureCoord; varying vec2 vTextureCoord; void main() { " + " gl_Position = uMVPMatrix * aPosition; " + "  vTextureCoord = aTextureCoord; }" + " ";
      String fragmentSource = "precision mediump float; varying vec2 vTextureCoord; uniform sampler2D sTexture; void main() {  " + " gl_FragColor = texture2D(sTexture, vTextureCoord); if(gl_FragColor.a == 0.0){discard;} }" + " ";
      mainProgram = this.linkProgram(vertexSource, fragmentSource);
      mainPositionLoc = this.requireAttribLocation(mainProgram, "aPosition");
      mainTexCoordLoc = this.requireAttribLocation(mainProgram, "aTextureCoord");
      mainMvpLoc = this.requireUniformLocation(mainProgram, "uMVPMatrix");
      mainTextureLoc = this.requireUniformLocation(mainProgram, "sTexture");
      // Displacement program: the vertex stage matches the plain one. The fragment stage offsets
      // the lookup by mGyro times the green value of fTexture at the same coordinate, so green 0
      // leaves a texel in place.
      vertexSource = "uniform mat4 uMVPMatrix; attribute vec4 aPosition; attribute vec2 aTextureCoord; varying vec2 vTextureCoord; varying vec2 mGyro; void main() { " + "  gl_Position = uMVPMatrix * aPosition; " + "  vTextureCoord = aTextureCoord; }" + " ";
      fragmentSource = "precision mediump float; varying vec2 vTextureCoord; uniform sampler2D sTexture; uniform sampler2D fTexture; uniform vec2 mGyro; void main() { " + "  vec4 mapColor = texture2D(fTexture, vTextureCoord); " + "  vec2 displacement = vec2(mGyro * mapColor.g) ; " + "  gl_FragColor = texture2D(sTexture, vTextureCoord+displacement); if(gl_FragColor.a == 0.0){discard;} }" + " ";
      gyroProgram = this.linkProgram(vertexSource, fragmentSource);
      gyroPositionLoc = this.requireAttribLocation(gyroProgram, "aPosition");
      gyroTexCoordLoc = this.requireAttribLocation(gyroProgram, "aTextureCoord");
      gyroMvpLoc = this.requireUniformLocation(gyroProgram, "uMVPMatrix");
      gyroTextureLoc = this.requireUniformLocation(gyroProgram, "sTexture");
      gyroFTextureLoc = this.requireUniformLocation(gyroProgram, "fTexture");
      gyroOffsetLoc = this.requireUniformLocation(gyroProgram, "mGyro");
   }

   /**
    * Builds the buffer only once, as a direct buffer in native byte order, and rewinds it to 0
    * after the put. Later calls keep the existing buffer.
    */
   private void initVertexBuffer() {
      if (this.vertexBuffer == null) {
         ByteBuffer byteBuffer = ByteBuffer.allocateDirect(this.quadVertices.length * 4);
         byteBuffer.order(ByteOrder.nativeOrder());
         this.vertexBuffer = byteBuffer.asFloatBuffer();
         this.vertexBuffer.put(this.quadVertices);
         ((Buffer) this.vertexBuffer).position(0);
      }

   }

   /**
    * Records the layout of the configured paths in a fresh ThemeConfig, so no flag from an earlier
    * load carries over. It then uploads each image into texture names that allocPrimaryTextures
    * and allocSecondaryTextures must already have created. When the first path is empty, the four
    * bundled assets become layers 0-3 and the other paths are ignored.
    */
   private void loadTextures() {
      themeState = new ThemeConfig();
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Bounds-only decoding fills outWidth without reading pixels, and the same options object is
      // reused for each path. Only a width of exactly 4096 marks a layer as carrying a map.
      options.inJustDecodeBounds = true;
      Bitmap bitmap;
      if (TextUtils.isEmpty(AppSettings.getInstance().getWallPath1())) {
         themeState.defaultTheme = true;
      } else {
         // A 4096-wide image holds its displacement map in the right half.
         BitmapFactory.decodeFile(AppSettings.getInstance().getWallPath1(), options);
         int width = options.outWidth;
         if (width == 4096) {
            themeState.first4k = true;
         }

         // The second and third paths are each optional and independent; an empty one leaves its
         // layer undrawn.
         if (!TextUtils.isEmpty(AppSettings.getInstance().getWallPath2())) {
            themeState.hasSecond = true;
            BitmapFactory.decodeFile(AppSettings.getInstance().getWallPath2(), options);
            width = options.outWidth;
            if (width == 4096) {
               themeState.second4k = true;
            }
         }

         if (!TextUtils.isEmpty(AppSettings.getInstance().getWallPath3())) {
            themeState.hasThird = true;
            BitmapFactory.decodeFile(AppSettings.getInstance().getWallPath3(), options);
            width = options.outWidth;
            if (width == 4096) {
               themeState.third4k = true;
            }
         }
      }

      this.layerAmplitudes = new float[]{0.3F, 0.15F, 0.05F};
      if (themeState.defaultTheme) {
         Log.e(logTag, "default theme");
         // Each asset is opened, decoded and closed in turn, then uploaded as tile 0 of its own
         // layer, so each must be at least 2048 × 2048.
         InputStream stream = null;
         bitmap = null;

         try {
            stream = this.context.getAssets().open("flower.jpg");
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

         this.uploadPrimaryBitmap(0, 0, bitmap);
         bitmap.recycle();

         try {
            stream = this.context.getAssets().open("flower1.png");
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

         this.uploadPrimaryBitmap(1, 0, bitmap);
         bitmap.recycle();

         try {
            stream = this.context.getAssets().open("flower2.png");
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

         this.uploadPrimaryBitmap(2, 0, bitmap);
         bitmap.recycle();

         try {
            stream = this.context.getAssets().open("flower3.png");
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

         this.uploadPrimaryBitmap(3, 0, bitmap);
         bitmap.recycle();
      } else {
         // A null result from decoding skips the uploads for that layer.
         bitmap = BitmapFactory.decodeFile(AppSettings.getInstance().getWallPath1());
         if (bitmap != null) {
            this.uploadPrimaryBitmap(0, 0, bitmap);
            // One decode serves both textures: tile 0 goes to the colour texture and, for
            // 4096-wide images, tile 1 to the map. The bitmap is recycled only after both uploads.
            if (themeState.first4k) {
               this.uploadSecondaryBitmap(0, 1, bitmap);
            }

            bitmap.recycle();
         }

         if (themeState.hasSecond) {
            bitmap = BitmapFactory.decodeFile(AppSettings.getInstance().getWallPath2());
            if (bitmap != null) {
               this.uploadPrimaryBitmap(1, 0, bitmap);
               if (themeState.second4k) {
                  this.uploadSecondaryBitmap(1, 1, bitmap);
               }

               bitmap.recycle();
            }
         }

         if (themeState.hasThird) {
            bitmap = BitmapFactory.decodeFile(AppSettings.getInstance().getWallPath3());
            if (bitmap != null) {
               this.uploadPrimaryBitmap(2, 0, bitmap);
               if (themeState.third4k) {
                  this.uploadSecondaryBitmap(2, 1, bitmap);
               }

               bitmap.recycle();
            }
         }
      }

   }

   /**
    * Only sets a flag. The reload happens at the next onDrawFrame, which draws nothing in that
    * frame.
    */
   public void requestInit() {
      this.needsInit = true;
   }

   public void setTiltSource(OrientationProvider provider) {
      this.tiltSource = provider;
   }

   /**
    * For example, a sensitivity level of 50 gives 0.005.
    */
   public void updateGyroScale() {
      gyroScale = AppSettings.getInstance().getSensitivityLevel() / 10000.0F;
   }

   @Override
   public void onDrawFrame(GL10 gl) {
      // Reload path: textures go into the existing names and readyListener is then notified. No
      // layers are drawn this frame.
      if (this.needsInit) {
         this.initVertexBuffer();
         this.loadTextures();
         this.needsInit = false;
         if (this.readyListener != null) {
            this.readyListener.onFrameReady();
         }

      } else if (this.themeState != null) {
         // Reached only once themeState exists, after the first loadTextures. A missing provider
         // or a failed read gives a fresh TiltState rather than keeping the last reading.
         if (this.tiltSource != null) {
            try {
               this.tiltState = this.tiltSource.getOrientation(false);
            } catch (Exception e) {
               e.printStackTrace();
               this.tiltState = new TiltState();
            }
         } else {
            this.tiltState = new TiltState();
         }

         // The tilt's distance from neutral, divided by 200, moves the eye toward the scene. For
         // example, tilt (30, 40) gives 50 / 200 = 0.25, so the eye sits at z 3.25 − 0.25 = 3.0
         // and, with gyroScale 0.01, at x 0.45 and y 0.6, still looking at (0, 0, −1).
         this.tiltMagnitude = this.magnitude(this.tiltState.getTiltX(), this.tiltState.getTiltY()) / 200.0F;
         Matrix.setLookAtM(this.viewMatrix, 0, this.tiltState.getTiltX() * gyroScale * 1.5F, this.tiltState.getTiltY() * gyroScale * 1.5F, this.cameraZ - this.tiltMagnitude, this.lookCenterX, this.lookCenterY, this.lookCenterZ, this.lookUpX, this.lookUpY, this.lookUpZ);
         // Depth testing is off, so draw order alone decides overlap: layers go farthest first,
         // and each nearer layer covers the ones behind it wherever its texels aren't discarded.
         if (this.themeState.defaultTheme) {
            this.drawPlainLayer(0, 0.0F, 2);
            this.drawPlainLayer(this.secondIndex, 0.0F, 2);
            this.drawPlainLayer(2, 0.0F, 2);
            this.drawPlainLayer(3, 0.0F, 2);
         } else {
            // Layers with a map use the displacement program and the others are drawn plain.
            // Layers 1 and 2 appear only when their paths were set.
            if (this.themeState.first4k) {
               this.drawDisplacedLayer(0, -this.parallaxOffset, 2);
            } else {
               this.drawPlainLayer(0, -this.parallaxOffset, 2);
            }

            if (this.themeState.hasSecond) {
               if (this.themeState.second4k) {
                  this.drawDisplacedLayer(this.secondIndex, 0.0F, 2);
               } else {
                  this.drawPlainLayer(this.secondIndex, 0.0F, 2);
               }
            }

            if (this.themeState.hasThird) {
               if (this.themeState.third4k) {
                  this.drawDisplacedLayer(2, this.parallaxOffset, 2);
               } else {
                  this.drawPlainLayer(2, this.parallaxOffset, 2);
               }
            }
         }

      }
   }

   @Override
   public void onSurfaceChanged(GL10 gl, int width, int height) {
      GLES20.glViewport(0, 0, width, height);
      float aspect = (float)width / (float)height;
      this.cameraZ = 3.25F;
      // The longer side keeps the same half-extent. In portrait, the vertical half-extent is
      // frustumTop and the horizontal one is top × aspect. In landscape, top is divided by aspect,
      // so the horizontal half-extent takes that value instead. For example, aspect 0.5 gives a
      // view half as wide as tall, and aspect 2 one half as tall as wide.
      if (aspect < 1.0F) {
         this.frustumTop = (float)(Math.tan(9.676708558846053E06) * 1.036831949E09);
         this.frustumBottom = -this.frustumTop;
         this.frustumLeft = this.frustumBottom * aspect;
         this.frustumRight = this.frustumTop * aspect;
      }

      if (aspect >= 1.0F) {
         this.frustumTop = (float)(Math.tan(9.676708558846053E06) * 1.036831949E09) / aspect;
         this.frustumBottom = -this.frustumTop;
         this.frustumLeft = this.frustumBottom * aspect;
         this.frustumRight = this.frustumTop * aspect;
      }

      // The near plane at 0.9 and the far plane at 50 enclose every layer depth as seen from the
      // eye at z 3.25.
      Matrix.frustumM(this.projectionMatrix, 0, this.frustumLeft, this.frustumRight, this.frustumBottom, this.frustumTop, 0.9F, 50.0F);
      Matrix.setLookAtM(this.viewMatrix, 0, 0.0F, 0.0F, this.cameraZ, this.lookCenterX, this.lookCenterY, this.lookCenterZ, this.lookUpX, this.lookUpY, this.lookUpZ);

      // Remaps sensor axes for the new surface and reads tilt, passing true where onDrawFrame
      // passes false. Any exception, including when no provider has been set, leaves a neutral
      // TiltState.
      try {
         this.tiltSource.refreshAxisMap();
         this.tiltState = this.tiltSource.getOrientation(true);
      } catch (Exception e) {
         this.tiltState = new TiltState();
         e.printStackTrace();
      }

      this.startScale = 0.5F;
      // gyroScale is refreshed from settings on every surface change.
      this.updateGyroScale();
      this.rotationAngle = 360.0F;
      if (this.readyListener != null) {
         this.readyListener.onFrameReady();
      }

      GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
      GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
   }

   @Override
   public void onSurfaceCreated(GL10 gl, EGLConfig config) {
      // The blend adds source colour unscaled and keeps the destination by one minus source alpha,
      // which composes layers whose colour is already multiplied by alpha. Culling drops back
      // faces, so quads must keep facing +z; all scales here are positive.
      GLES20.glEnable(GLES20.GL_DITHER);
      GLES20.glDisable(GLES20.GL_DEPTH_TEST);
      GLES20.glEnable(GLES20.GL_BLEND);
      GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
      GLES20.glEnable(GLES20.GL_CULL_FACE);
      GLES20.glCullFace(GLES20.GL_BACK);
      GLES20.glFrontFace(GLES20.GL_CCW);
      // The order matters: programs and the vertex buffer come first, then texture names, and only
      // then loadTextures, which uploads into those names. needsInit is cleared because this load
      // already covers any pending request.
      this.initPrograms();
      this.initVertexBuffer();
      this.allocPrimaryTextures(4);
      this.allocSecondaryTextures(3);
      this.loadTextures();
      this.needsInit = false;
   }

   /**
    * Notified on the GL thread after a requested texture reload and after each onSurfaceChanged.
    */
   public interface FrameReadyListener {
      void onFrameReady();
   }
}
