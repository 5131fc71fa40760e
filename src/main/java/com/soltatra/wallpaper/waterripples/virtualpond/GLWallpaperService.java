/*
 * Runs a live wallpaper that shows a background image through an OpenGL ES 2.0 water surface and
 * animates ripples from touches and optional random rain. Each WaterEngine draws through a
 * RippleGlView whose holder is the wallpaper surface, and drives a WaterRenderer that owns a
 * square height grid, the mesh and the texture. Touch events and a background rain thread add
 * drops to the grid through addDrop. onDrawFrame, on the GL thread, draws the mesh and then
 * advances the wave simulation one step. Settings are read when the engine is created and each
 * time it becomes visible; a change of size or background rebuilds the grids and queues initMesh
 * on the GL thread. Quality, damping, ripple size and screen size are service fields, so every
 * engine this service creates shares them.
 */
package com.soltatra.wallpaper.waterripples.virtualpond;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import app.prefs.PrefsManager;
import app.graphics.gl.IntArrayHolderExt;
import app.graphics.gl.Mesh;
import app.graphics.gl.ResourceReader;
import app.graphics.gl.ShaderProgram;
import app.graphics.gl.VertexArray;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class GLWallpaperService extends WallpaperService {

    /**
     * Counts the engines created so far. Each new WaterEngine gets the current value as its id
     * before the counter grows, so ids start at 0.
     */
    public static int engineCount;

    public PrefsManager settings;

    /**
     * Side length of the square simulation grid and of the mesh, in vertices. Once preferences are
     * read it is the stored quality plus 32, so the stored default 64 gives 96.
     */
    public int quality = 64;
    public float damping = 0.997f; // value between 0 and 1 - relates to the springyness; 1 is no dampening, 0 is instant death!
    /**
     * Drop radius in grid cells passed to addDrop. Visibility changes reset it from preferences,
     * never below 1.
     */
    public float rippleSize = 5.0f;

    public Random random;

    /**
     * Default display size, read in onCreate. Rain positions are drawn from it, and initMesh uses
     * it to fit the background into the texture.
     */
    public int screenWidth;
    public int screenHeight;

    /**
     * Resource id of the background image, or -1 when a custom image path from preferences is used
     * instead.
     */
    public int backgroundRes;
    /**
     * Milliseconds the rain thread sleeps between drops.
     */
    public int frameDelay = 500;

    @Override
    public Engine onCreateEngine() {
        return new WaterEngine(this, engineCount++);
    }

    public class WaterEngine extends Engine {

        public RippleGlView wallpaperGLSurfaceView;
        public WaterRenderer wallpaperRenderer;

        public Context context;

        public int engineId;
        public Thread ticker;

        /**
         * Keeps the rain thread looping; onDestroy clears it.
         */
        public boolean running = true;
        public boolean rainEnabled = false;

        public WaterEngine(Context context, int engineId) {
            this.engineId = engineId;
            this.context = context;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // The wallpaper's window is not touchable until this is set, so onTouchEvent is never reached.
            setTouchEventsEnabled(true);
            Point surfaceSize = new Point();
            WindowManager windowManager = (WindowManager) context.getSystemService(WINDOW_SERVICE);
            Display display = windowManager.getDefaultDisplay();
            display.getSize(surfaceSize);
            screenWidth = surfaceSize.x;
            screenHeight = surfaceSize.y;

            settings = PrefsManager.getInstance(context);

            quality = settings.preferences.getInt("WaterRipples.WATER_QUALITY", 64) + 32;
            int backIndex = settings.preferences.getInt("WaterRipples.WATER_EFFECT_BCK_INDEX", 0);

            // An index of -1 selects the custom image; any other index picks a bundled background
            // id.
            if (backIndex == -1) {
                backgroundRes = -1;
            } else {
                backgroundRes = SettingsActivity.backgroundIds[backIndex];
            }

            // The view only hosts the GL thread, and its surface comes from this engine through
            // RippleGlView.getHolder. The client version must be set before setRenderer, which
            // starts the render thread.
            wallpaperGLSurfaceView = new RippleGlView(GLWallpaperService.this);
            wallpaperGLSurfaceView.setEGLContextClientVersion(2);
            wallpaperRenderer = new WaterRenderer(engineId);
            wallpaperGLSurfaceView.setRenderer(wallpaperRenderer);

            random = new Random(System.currentTimeMillis());

            running = true;

            // drops random rain onto the water while rain is enabled
            ticker = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (running) {
                        WaterRenderer renderer = wallpaperRenderer;
                        if (renderer != null) {
                            // ready stays false until initMesh has built the mesh and texture, so
                            // no rain lands before that.
                            if (renderer.ready && rainEnabled) {

                                // nextInt needs a positive bound, so the display size read in
                                // onCreate must be nonzero.
                                float x = random.nextInt(screenWidth);
                                float y = random.nextInt(screenHeight);

                                renderer.addDrop(x, y, rippleSize);
                            }

                            try {
                                // onDestroy interrupts this sleep. The exception is swallowed, and
                                // the loop then sees running as false.
                                Thread.sleep(frameDelay);
                            } catch (Exception e) {

                            }
                        }
                    }
                }
            });
            ticker.start();
        }

        @Override
        public void onVisibilityChanged(boolean showing) {
            super.onVisibilityChanged(showing);
            if (showing) {
                WaterRenderer r = wallpaperRenderer;

                int rainSensitivity = settings.preferences.getInt("WaterRipples.WATER_RAIN_SENS",
                        75);

                // Higher sensitivity gives shorter pauses: 100 gives 100 ms, the default 75 gives
                // 100 + 15 * 25 = 475 ms, and 0 gives 1600 ms.
                frameDelay = 100+(15*(100-rainSensitivity));

                rippleSize = Math.max(1,
                        settings.preferences.getInt("WaterRipples.WATER_RIPPLE_SIZE", 6));

                int dampingSetting = settings.preferences.getInt("WaterRipples.WATER_DUMPING", 10);

                // Maps the setting to a factor below 1. The default 10 gives 0.965 + 40 / 1500,
                // about 0.9917; 0 gives about 0.9983 and 100 about 0.9317. Larger settings make
                // ripples die out faster.
                damping = 0.965f+((float)(100-dampingSetting-50)/1500);

                settings.preferences.getInt("WaterRipples.FPS_LIMIT", 0);

                int newQuality = settings.preferences.getInt("WaterRipples.WATER_QUALITY", 64) + 32;
                int newBackIndex = settings.preferences.getInt("WaterRipples.WATER_EFFECT_BCK_INDEX", 0);

                // -1 is kept for the custom image so that it compares equal to backgroundRes in
                // that case.
                int newBackRes = -1;
                if(newBackIndex != -1) {
                    newBackRes = SettingsActivity.backgroundIds[newBackIndex];
                }

                // The grids and mesh are rebuilt only when the size or the background changes.
                // ready is cleared first so onDrawFrame and the rain thread skip the arrays while
                // they are replaced. initMesh sets it again on the GL thread, which owns the GL
                // context.
                if(newQuality != quality || newBackRes != backgroundRes) {
                    r.ready = false;
                    quality = newQuality;
                    backgroundRes = newBackRes;
                    r.heights = new float[quality][quality];
                    r.newHeights = new float[quality][quality];
                    r.velocities = new float[quality][quality];
                    // Vertex spacing that makes the grid span 0 to 1, for example 1/95 with 96
                    // vertices per side.
                    float vsize = 1.0f / (quality - 1);
                    wallpaperGLSurfaceView.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            // Unbinds any program before initMesh rebuilds the mesh and binds
                            // locations on it.
                            if (r.program != null) {
                                GLES20.glUseProgram(0);
                            }
                            r.initMesh(vsize);
                        }
                    });
                }

                rainEnabled = settings.preferences.getBoolean("WaterRipples.WATER_RAIN", false);

                // The GL thread is resumed and paused with visibility, so no frames and no
                // simulation steps run while the wallpaper is hidden.
                wallpaperGLSurfaceView.onResume();
            } else {
                wallpaperGLSurfaceView.onPause();
            }
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Calls onDetachedFromWindow directly because the view is never attached to a window.
            // In GLSurfaceView this call ends the render thread.
            wallpaperGLSurfaceView.detach();
            if (ticker != null) {
                // Stops the rain loop, wakes it from its sleep and waits up to two seconds for it
                // to end.
                running = false;
                ticker.interrupt();
                try {
                    ticker.join(2000L);
                } catch (InterruptedException e) {
                }
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            int action = event.getAction();
            // getAction is not masked, so down and up events for extra fingers carry pointer-index
            // bits and match none of these constants. Extra fingers still add drops through MOVE
            // events, which cover every pointer.
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_MOVE) {
                int pointerCount = event.getPointerCount();
                for (int h = 0; h < pointerCount; h++) {
                    // x and y are view pixels; addDrop maps them onto the grid.
                    wallpaperRenderer.addDrop(event.getX(h), event.getY(h), rippleSize);
                }
            }
        }

        /**
         * GLSurfaceView that renders into the wallpaper engine's surface rather than into a
         * surface of its own.
         */
        public class RippleGlView extends GLSurfaceView {

            public RippleGlView(Context context) {
                super(context);
            }

            public void detach() {
                onDetachedFromWindow();
            }

            @Override
            public SurfaceHolder getHolder() {
                // GLSurfaceView registers its surface callbacks on whatever getHolder returns.
                // That way the create, change and destroy events of the wallpaper surface drive
                // the GL thread.
                return WaterEngine.this.getSurfaceHolder();
            }
        }
    }

    /**
     * Owns the GL program, texture, mesh and the three grids. onDrawFrame and addDrop are
     * synchronized on this object, so a drop never lands partway through a simulation step.
     */
    public class WaterRenderer implements GLSurfaceView.Renderer {

        public ShaderProgram program;
        public IntArrayHolderExt texture;
        /**
         * Grids are indexed [x][y]. heights holds the current field, and newHeights is the scratch
         * field that is swapped with it each frame.
         */
        public float[][] heights = null;
        public float[][] newHeights;
        public float[][] velocities;
        public Mesh mesh;
        public FloatBuffer normalBuffer;
        /**
         * Inclusive grid range covering the visible screen, set in onSurfaceChanged; only these
         * cells are simulated.
         */
        public int startY, endY, startX, endX;
        public float viewWidth, viewHeight;
        public boolean ready = false;

        public WaterRenderer(int engineId) {
        }

        /**
         * For each axis, the longer side divided by that side, so the longer axis gets 1. A
         * 1080x1920 surface gives {1.778, 1.0}.
         */
        public float[] aspect = null;

        @Override
        public void onSurfaceChanged(GL10 gl, int width, int height) {
            float max = Math.max(width, height);
            aspect = new float[]{max / width, max / height};
            viewWidth = width;
            viewHeight = height;
            startX = 0;
            startY = 0;
            endX = quality - 1;
            endY = quality - 1;
            // Only the shorter axis is cropped. In portrait at 1080x1920 with quality 96, offset
            // is 0.5625, so startX = floor(48 * 0.4375) = 21 and endX = min(95, ceil(48 * 1.5625))
            // = 75. A square view takes the else branch with offset 1 and keeps the whole grid.
            if (viewWidth > viewHeight) {
                float offset = (1.0f / aspect[1]);
                startY = (int) Math.floor(0.5 * (quality) * (1 - offset));
                endY = Math.min(quality - 1, (int) Math.ceil(0.5 * (quality) * (1 + offset)));
            } else {
                float offset = (1.0f / aspect[0]);
                startX = (int) Math.floor(0.5 * (quality) * (1 - offset));
                endX = Math.min(quality - 1, (int) Math.ceil(0.5 * (quality) * (1 + offset)));
            }
        }

        /**
         * Runs on the GL thread. It builds the grid mesh, binds it to the program, loads and
         * uploads the background texture, then sets ready. size is the vertex spacing, so
         * positions run from 0 to 1.
         */
        public final void initMesh(float size) {
            int offset = 0;
            Mesh mesh = new Mesh(quality * quality);
            VertexArray positionArray = new VertexArray("a_position", 3, GLES20.GL_FLOAT);
            mesh.vertexArrays.add(positionArray);
            positionArray.allocate(mesh.vertexCount);
            VertexArray normalArray = new VertexArray("a_normal", 3, GLES20.GL_FLOAT);
            mesh.vertexArrays.add(normalArray);
            normalArray.allocate(mesh.vertexCount);
            // Each cell holds two triangles of three indices: with quality 96 that is 95 * 95 * 6
            // = 54150 indices.
            mesh.allocateIndices((quality - 1) * ((quality - 1) * 6));
            this.mesh = mesh;
            FloatBuffer position = mesh.findAttribute("a_position").getFloatBuffer();
            FloatBuffer normals = this.mesh.findAttribute("a_normal").getFloatBuffer();
            int positionOffset = 0;
            // The vertex index is y * quality + x, with three floats per vertex. Normals start at
            // zero, and only their first two components are rewritten later.
            for (int y = 0; y < quality; y++) {
                for (int x = 0; x < quality; x++) {
                    position.put(positionOffset, x * size);
                    normals.put(positionOffset, 0.0f);
                    positionOffset++;
                    position.put(positionOffset, y * size);
                    normals.put(positionOffset, 0.0f);
                    positionOffset++;
                    position.put(positionOffset, 0.0f);
                    normals.put(positionOffset, 0.0f);
                    positionOffset++;
                }
            }
            position.position(0);
            normals.position(0);

            // two triangles per grid cell
            ShortBuffer indices = this.mesh.indices;
            // Indices are drawn as unsigned shorts, so quality * quality must stay at or below
            // 65536.
            for (short i = 1; i < quality; i++) {
                for (short j = 1; j < quality; j++) {
                    // Take the cell with corner a = (i-1)*quality + (j-1), and let b = a + 1, c =
                    // i*quality + j and d = c - 1. The six slots are written in the order a, b, c,
                    // c, d, a; offset and next alternate so that each put takes the next slot.
                    int next = offset + 1;
                    indices.put(offset, (short) ((quality * (i - 1)) + (j - 1)));
                    offset = next + 1;
                    indices.put(next, (short) ((quality * (i - 1)) + j));
                    next = offset + 1;
                    indices.put(offset, (short) ((quality * i) + j));
                    offset = next + 1;
                    indices.put(next, (short) ((quality * i) + j));
                    next = offset + 1;
                    indices.put(offset, (short) ((quality * i) + (j - 1)));
                    offset = next + 1;
                    indices.put(next, (short) ((quality * (i - 1)) + (j - 1)));
                }
            }
            indices.position(0);

            GLES20.glUseProgram(program.program);
            program.bindLocations(this.mesh);
            GLES20.glUseProgram(0);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inScaled = false;

            Bitmap bitmap = null;
            // With -1 the custom path is decoded. A missing path, or a null from either decode,
            // falls back to the first bundled background.
            if (backgroundRes == -1) {
                String backgroundPath = settings.preferences.getString(
                        "WaterRipples.WATER_CUSTOM_BCK_PATH", null);
                if (backgroundPath != null) {
                    bitmap = SettingsActivity.decodeFileScaled(backgroundPath, 1024);
                }
            } else {
                bitmap = BitmapFactory.decodeResource(GLWallpaperService.this.getResources(), backgroundRes, options);
            }
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(GLWallpaperService.this.getResources(), SettingsActivity.backgroundIds[0], options);
            }
            int rotation = settings.preferences.getInt(
                    "WaterRipples.WATER_EFFECT_BCK_ROTATION", 0);
            Matrix m = new Matrix();
            if (rotation != 0) {
                m.postRotate(rotation);
            }
            // The rotation from preferences is applied first and then a vertical flip, both in the
            // single createBitmap call below.
            m.postScale(1.f, -1.f);

            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);

            float vsize = 1.0f / (quality - 1);
            float ratio = screenWidth
                    / (float) screenHeight;
            // imageWidth is the image width after scaling its height to 1024.
            // scaledScreenWidth is the screen width at the same scale, 576 for a 1080x1920 screen.
            int imageWidth = (int) (1024 * (bitmap.getWidth() / (float) bitmap.getHeight()));
            int scaledScreenWidth = (int) (1024 * ratio);
            int drawWidth = imageWidth;
            // Adds two grid cells' worth of screen height to the drawn width when the scaled
            // screen width is below the image width plus that margin. Example with quality 96 and
            // a 1920-tall screen: 2 * 1920 / 95 is about 40, so a 1600x1200 image (width 1365) is
            // drawn 1405 wide.
            if (scaledScreenWidth < drawWidth + (vsize * screenHeight * 2)) {
                drawWidth += (int) (vsize * screenHeight * 2);
            }
            Bitmap scaledBitmap = Bitmap.createBitmap(1024, 1024, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(scaledBitmap);
            canvas.drawColor(Color.TRANSPARENT);
            // Draws the image at full height, centred horizontally in the square. Wider images run
            // past both edges (1405 wide spans x from -190 to 1215), and narrower ones leave
            // transparent sides.
            canvas.drawBitmap(
                    bitmap,
                    new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                    new Rect(((1024 - drawWidth) / 2), 0, drawWidth + ((1024 - drawWidth) / 2), 1024),
                    null);
            bitmap.recycle();
            bitmap = scaledBitmap;

            GLES20.glEnable(GL10.GL_TEXTURE_2D);
            IntArrayHolderExt newTexture = new IntArrayHolderExt();
            GLES20.glGenTextures(1, newTexture.values, 0);
            GLES20.glBindTexture(GL10.GL_TEXTURE_2D, newTexture.values[0]);
            GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
            GLES20.glTexParameteri(GL10.GL_TEXTURE_2D,
                    GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            // Uploads the square bitmap into the texture bound above. The bitmap is then recycled,
            // since only the GL copy is used.
            GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
            this.texture = newTexture;
            bitmap.recycle();
            // onDrawFrame writes slopes straight into this buffer, which belongs to the mesh.
            this.normalBuffer = this.mesh.findAttribute("a_normal").getFloatBuffer();

            // Set last, so onDrawFrame and the rain thread touch the grids and mesh only once
            // everything above is in place.
            ready = true;

            GLES20.glClearColor(1, 0, 0, 0);
        }

        @Override
        public synchronized void onDrawFrame(GL10 gl) {

            // Draws nothing until initMesh has finished, and again while a rebuild is pending.
            if(ready) {

                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

                GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
                GLES20.glBindTexture(GL10.GL_TEXTURE_2D, this.texture.values[0]);
                ShaderProgram program = this.program;
                GLES20.glUseProgram(program.program);

                program.bindMesh(this.mesh);

                GLES20.glUniform2f(program.locations.get("u_ratio"), aspect[0], aspect[1]);
                GLES20.glUniform1i(program.locations.get("u_image"), 0);

                // Drawing happens before the step below, so each frame shows the slopes computed
                // during the previous frame.
                GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount, GLES20.GL_UNSIGNED_SHORT, program.mesh.indices);

                GLES20.glUseProgram(0);

                int x, y;

                // one step of the damped wave equation over the visible part of the grid
                for (y = startY; y <= endY; y++) {
                    // At the edge of the visible range the missing neighbour is replaced by the
                    // cell itself, which cancels that side's term.
                    int yy = y == endY ? y : y + 1;
                    int by = y == startY ? y : y - 1;
                    for (x = startX; x <= endX; x++) {
                        int xx = x == endX ? x : x + 1;
                        int bx = x == startX ? x : x - 1;
                        // Half the discrete Laplacian. Worked example with damping 0.99: a lone
                        // cell at 1 among zeros gives nh = -2, velocity -1.98 and new height (1 -
                        // 1.386) * 0.99 = -0.382. Its neighbour at 0 gives nh = 0.5, velocity
                        // 0.495 and height 0.343.
                        float nh = 0.5f * (heights[bx][y] + heights[xx][y] + heights[x][by] + heights[x][yy] - 4.0f * heights[x][y]);
                        velocities[x][y] = velocities[x][y] + nh;
                        velocities[x][y] = velocities[x][y] * damping;
                        newHeights[x][y] = heights[x][y] + (0.7f * velocities[x][y]);
                        newHeights[x][y] = newHeights[x][y] * damping;
                    }
                }

                // Swapping the references reuses both arrays; the old field becomes the next
                // frame's scratch.
                float[][] tmp = heights;
                heights = newHeights;
                newHeights = tmp;

                // the height slopes go into the normal attribute
                int offset = 0;
                // Walks every vertex in mesh order (y * quality + x) and writes the forward
                // differences in x and y into the first two normal components. The third component
                // is skipped and stays zero. The last row and column use themselves as neighbour,
                // giving a slope of 0.
                for (y = 0; y < quality; y++) {
                    int yy = y == quality - 1 ? y : y + 1;
                    for (x = 0; x < quality; x++) {
                        int xx = x == quality - 1 ? x : x + 1;
                        normalBuffer.put(offset, heights[xx][y] - heights[x][y]);
                        offset++;
                        normalBuffer.put(offset, heights[x][yy] - heights[x][y]);
                        offset++;
                        offset++;
                    }
                }
            }
        }

        @Override
        public void onSurfaceCreated(GL10 gl, EGLConfig config) {
            // New grids start zeroed, so a fresh surface begins with still water.
            heights = new float[quality][quality];
            newHeights = new float[quality][quality];
            velocities = new float[quality][quality];
            float vsize = 1.0f / (quality - 1);
            Context ctx = GLWallpaperService.this.getApplicationContext();
            String fragmentShader = ResourceReader.readRawResource(ctx, R.raw.ripple_water_fs);
            String vertexShader = ResourceReader.readRawResource(ctx, R.raw.ripple_water_vs);
            ShaderProgram program = new ShaderProgram();
            program.vertexShader = ShaderProgram.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
            program.fragmentShader = ShaderProgram.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
            program.linkProgram();
            program.validateProgram();
            // Uniform names are registered after linking and before initMesh calls bindLocations;
            // onDrawFrame looks them up in program.locations.
            program.uniformNames.add("u_ratio");
            program.uniformNames.add("u_image");
            this.program = program;

            initMesh(vsize);
        }

        /**
         * Adds a drop to the water by raising the heights around the given
         * screen position.
         *
         * @param x     absolute screen x position of the drop
         * @param y     absolute screen y position of the drop
         * @param range radius of the drop in grid cells
         */
        public synchronized void addDrop(float x, float y, float range) {
            // Drops are ignored until onSurfaceChanged has run and the grids exist.
            if (viewWidth <= 0 || viewHeight <= 0 || aspect == null || heights == null) {
                return;
            }
            int irange = (int) Math.ceil(range);
            // Maps view pixels to grid cells, undoing the aspect crop. In a 1080x1920 view with
            // quality 96, the centre (540, 960) maps to (48, 48), and x = 0 maps to 96 * (0.5 -
            // 0.5 / 1.778) = 21, which is startX. The cast truncates, so the centre is always a
            // whole cell.
            x = (int) (quality * (0.5 + (x / viewWidth - 0.5) / aspect[0]));
            y = (int) (quality * (0.5 + (y / viewHeight - 0.5) / aspect[1]));
            // The square of cells within irange of the centre, clipped to [0, quality).
            int starty = Math.max(0, (int) y - irange);
            int endy = Math.min(quality, (int) y + irange + 1);
            int startx = Math.max(0, (int) x - irange);
            int endx = Math.min(quality, (int) x + irange + 1);
            int ix, iy;
            for (iy = starty; iy < endy; iy++) {
                for (ix = startx; ix < endx; ix++) {
                    // alpha is 1 at the centre and falls linearly to 0 at distance range.
                    float alpha = Math.max(0.0f, 1.0f - (float) Math.hypot(ix - x, iy - y) / range);
                    // Skips cells that fall outside the current heights array.
                    if (ix < heights.length && iy < heights[ix].length) {
                        // Adds a cosine bump: (0.5001 + 0.5) * 0.1, about 0.1, at the centre,
                        // easing to 0.00001 at the rim.
                        heights[ix][iy] = (float) ((0.5001 - Math.cos(alpha * Math.PI) * 0.5) * 0.1 + heights[ix][iy]);
                    }
                }
            }
        }
    }
}
