/*
 * Full-screen interactive water surface: a GLSurfaceView draws a background texture through a
 * shader onto a gridSize-square mesh, and the mesh normals follow a height-field wave simulation.
 * onCreate copies settings into outer fields that the renderer reads. Touches, and a background
 * thread when rain is enabled, call addRipple to raise heights. onDrawFrame draws with the current
 * normals, advances the simulation one step, swaps the height buffers and recomputes the normals.
 * addRipple and onDrawFrame are both synchronized on the renderer, so heights never change in the
 * middle of a step.
 */
package com.soltatra.wallpaper.waterripples.virtualpond;

import android.app.Activity;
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
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager;

import app.prefs.PrefsManager;
import app.graphics.gl.IntArrayHolder;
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

public class RippleActivity extends Activity implements OnTouchListener {
	public GLSurfaceView glView = null;
	public WaterRenderer renderer;
	public float rippleRadius = 5;
	public int screenWidth, screenHeight;
	public int gridSize = 64;

	public int backgroundResId;

	public boolean rainRunning = true;
	public Thread rainThread;
	public Runnable rainTask;
	public int rainIntervalMs = 500;
	public Random random;

	public float damping = 0.997f;

	public PrefsManager settings;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Point size = new Point();
		getWindowManager().getDefaultDisplay().getSize(size);
		screenWidth = size.x;
		screenHeight = size.y;

		settings =  PrefsManager.getInstance(this);

		 {
			 // The quality setting is an offset: the grid side is 32 more than the stored value,
			 // so the default 64 gives 96. Indices are drawn as unsigned shorts, so
			 // gridSize*gridSize must stay within 65535.
			 gridSize = settings.preferences.getInt("WaterRipples.WATER_QUALITY", 64)+32;
			 // Higher rain sensitivity means shorter sleeps: the default 75 gives (100-75)*15+100
			 // = 475 ms, 100 gives 100 ms and 0 gives 1600 ms.
			 rainIntervalMs = (100 - settings.preferences.getInt("WaterRipples.WATER_RAIN_SENS", 75)) * 15 + 100;
			 // A higher stored value lowers the multiplier: the default 10 gives
			 // 0.965+(90-50)/1500 ≈ 0.9917, 0 gives about 0.9983 and 100 about 0.9317.
			 damping = 0.965f + ((100-settings.preferences.getInt("WaterRipples.WATER_DUMPING", 10)) - 50) / 1500.0f;
			 // Radius is in grid cells and kept at least 1, because addRipple divides by it.
			 rippleRadius = Math.max(1, settings.preferences.getInt("WaterRipples.WATER_RIPPLE_SIZE", 6));
			 settings.preferences.getInt("WaterRipples.FPS_LIMIT", 0);

			 // -1 selects the user image whose path onSurfaceCreated reads; any other value
			 // indexes SettingsActivity.backgroundIds.
			 int bckIndex = settings.preferences.getInt("WaterRipples.WATER_EFFECT_BCK_INDEX", 0);
	        	if( bckIndex == -1 ) {
	        		backgroundResId = -1;
	        	}else {
	        		backgroundResId = SettingsActivity.backgroundIds[bckIndex];
	        	}
		 }

		glView = new GLSurfaceView(getApplicationContext());

		// uses opengl-es version 2.0
		glView.setEGLContextClientVersion(2);
		glView.setOnTouchListener(this);

		// renderer sets up the ripple effect
		renderer = new WaterRenderer();
		glView.setRenderer(renderer);

		setContentView(glView);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		}

		// The rain thread exists only when rain is enabled. It adds a ripple at a random screen
		// point every rainIntervalMs until rainRunning goes false, and it skips adding while the
		// renderer is not ready.
		if( settings.preferences.getBoolean("WaterRipples.WATER_RAIN", false)) {
			random = new Random(System.currentTimeMillis());
			rainThread = new Thread(rainTask = new Runnable(){
				public void run()
				{
					while (rainRunning)
					{
						if( renderer.ready ) {
							renderer.addRipple(random.nextInt(screenWidth), random.nextInt(screenHeight), rippleRadius);
						}

						// An interrupt from onPause cuts the sleep short, and the loop then sees
						// rainRunning false and exits.
						try{
							Thread.sleep(rainIntervalMs);
						} catch( Exception e)
						{

						}
					}  
				}
			});
			rainThread.start();
		}	        
	}

	@Override
    public void onPause() {
        super.onPause();
        
        // Clearing rainRunning before the interrupt lets the loop exit once the sleep wakes; join
        // waits at most 2 s for the thread to end.
        if( rainThread!=null)  {
        	rainRunning = false;
        	rainThread.interrupt();
        	try {
				rainThread.join(2000);
			} catch (InterruptedException e) {
			}
        }
        
        if( glView != null ) {
        	glView.onPause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // rainThread is null when rain is off, and rainRunning is still true on the first resume
        // after onCreate, so only a resume after onPause starts another thread.
        if( rainThread!=null && !rainRunning ) {
        	// onPause ended the rain thread, so a new one runs the same loop again.
        	rainRunning = true;
        	rainThread = new Thread(rainTask);
        	rainThread.start();
        }

        if( glView != null ) {
        	glView.onResume();
    	}
    }

    @Override
    public void onStart() {

        super.onStart();
    }

    @Override
    public void onStop() {

        super.onStop();
    }

	@Override
	public boolean onTouch (View v, MotionEvent event)
	{
		// getAction is compared unmasked, so secondary-pointer down and up events fall through,
		// while a move adds a ripple under every pointer.
		switch (event.getAction())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_MOVE:
			int count = event.getPointerCount();

			for (int i = 0; i < count; i++) {
				final float x = event.getX(i);
				final float y = event.getY(i);

				renderer.addRipple(x, y, rippleRadius);
			}
			break;	
		}

		// Returning true keeps the gesture's later events coming to this listener.
		return true;
	}

	/**
	 *  This class implements our custom renderer. Note that the GL10 parameter passed in is unused for OpenGL ES 2.0
	 *  renderers -- the static class GLES20 is used instead.
	 */
	public class WaterRenderer implements GLSurfaceView.Renderer
	{
		public Mesh mesh;
		public ShaderProgram shaderProgram;

		/**
		 * The two height buffers are swapped each frame and indexed [x][y].
		 */
		public float [][] currentHeights;
		public float [][] nextHeights;
		public float [][] velocities;

		public IntArrayHolderExt texture;
		public float [] viewScale;
		public float viewWidth, viewHeight;

		/**
		 * Inclusive grid bounds of the simulated window, set in onSurfaceChanged.
		 */
		public int minX, maxX, minY, maxY;
		
		public FloatBuffer normalBuffer;
		public boolean ready = false;

		/**
		 * Runs on the UI or rain thread while onDrawFrame runs on the GL thread. It does nothing
		 * until the arrays exist and onSurfaceChanged has set the view size.
		 */
		public synchronized void addRipple (float x, float y, float radius)
		{
			if( currentHeights==null || viewWidth==0 ) return;

			int r = (int) (Math.ceil(radius));

			// Maps the screen point to a grid cell: the fraction across the view is centred,
			// divided by viewScale and scaled by gridSize. For a 2000x1000 view with gridSize 96,
			// viewScale is {1,2}, so y=0 gives ((0-0.5)/2+0.5)*96 = 24 and y=1000 gives 72.
			int centerX = (int)((((x/viewWidth)-0.5)/viewScale[0]+0.5)*gridSize);
			int centerY = (int)((((y/viewHeight)-0.5)/viewScale[1]+0.5)*gridSize);
			
			// The square around the centre is clipped to the grid; a centre far off the grid gives
			// an empty range and no change.
			int startY = Math.max(0, centerY-r);
			int endY = Math.min(gridSize, centerY+r+1);

			int startX = Math.max(0, centerX-r);
			int endX = Math.min(gridSize, centerX+r+1);

			for( int i = startY; i < endY; ++i )
			{
				for( int j = startX; j < endX; ++j )
				{
					double d = Math.hypot(j-centerX, i-centerY);
					// Adds a cosine bump. At the centre factor is 1 and the gain is
					// 0.1*(0.5001+0.5) = 0.10001; at or beyond radius factor is 0 and the gain is
					// 0.00001, so the square's corners still rise slightly.
					float factor = Math.max(0, 1-(float) d/radius);
					currentHeights[j][i] += 0.1*(0.5001-0.5*(Math.cos(Math.PI*factor)));
				}				
			}
		}

		/**
		 * Called when the surface is created or recreated.
		 *
		 * Called when the rendering thread starts and whenever the EGL context is lost. The EGL context will typically
		 * be lost when the Android device awakes after going to sleep.
		 */
		@Override
		public void onSurfaceCreated (GL10 gl, EGLConfig config)
		{
			// The arrays are rebuilt zeroed whenever the surface is recreated, so the water is
			// flat again after a lost context.
			currentHeights = new float[gridSize][gridSize];
			nextHeights = new float[gridSize][gridSize];			
			velocities = new float[gridSize][gridSize];			

			float distx = 1.0f / (gridSize-1);
			float disty = distx;
			
			String fragmentShader = ResourceReader.readRawResource(getApplicationContext(), R.raw.ripple_water_fs);
			// the vertex shader
			String vertexShader = ResourceReader.readRawResource(getApplicationContext(), R.raw.ripple_water_vs);

			// the fragment shader is what calculates the color for each pixel

			ShaderProgram program = new ShaderProgram();
			program.vertexShader = ShaderProgram.compileShader(GLES20.GL_VERTEX_SHADER, vertexShader);
			program.fragmentShader = ShaderProgram.compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
			program.linkProgram();
			program.validateProgram();
			program.uniformNames.add("u_ratio");
			program.uniformNames.add("u_image");
			shaderProgram = program;

			// initializes the mesh
			mesh = new Mesh(gridSize*gridSize);
			VertexArray positionAttribute = new VertexArray("a_position", 3, GLES20.GL_FLOAT);
			mesh.vertexArrays.add(positionAttribute);
			positionAttribute.allocate(mesh.vertexCount);
			VertexArray normalAttribute = new VertexArray("a_normal", 3, GLES20.GL_FLOAT);
			mesh.vertexArrays.add(normalAttribute);
			normalAttribute.allocate(mesh.vertexCount);
			// Each of the (gridSize-1)^2 cells is drawn as two triangles of three indices.
			mesh.allocateIndices((gridSize-1)*(gridSize-1)*6);

			FloatBuffer data = mesh.findAttribute("a_position").getFloatBuffer();
			FloatBuffer normals = mesh.findAttribute("a_normal").getFloatBuffer();

			// initializes all of the vertices of the mesh
			int iVertex = 0;
			for (int i = 0; i < gridSize; ++i)
			{
				for (int j = 0; j < gridSize; ++j)
				{
					// Positions span 0..1 on x and y with z = 0. The normals' z is never written
					// again after this, so it stays 0.
					data.put(iVertex, j*distx);
					normals.put(iVertex, 0);
					iVertex++;
					data.put(iVertex, i*disty);
					normals.put(iVertex, 0);
					iVertex++;
					data.put(iVertex, 0);
					normals.put(iVertex, 0);
					iVertex++;
				}
			}

			data.position(0);
			normals.position(0);
			
			// initializes the indices in the mesh, used for the GL_TRIANGLES call when the polygon is drawn
			ShortBuffer indices = mesh.indices;
			int iIndex = 0;
			for (int x=1; x<gridSize; x++)
				for (int y=1; y<gridSize; y++)
				{
					// Vertex index is column + gridSize*row, with x as the row and y as the
					// column. The triangles are (x-1,y-1),(x-1,y),(x,y) and
					// (x,y),(x,y-1),(x-1,y-1).
					indices.put(iIndex, (short) (y-1+gridSize*(x-1)));
					iIndex++;
					indices.put(iIndex, (short) (y+gridSize*(x-1)));
					iIndex++;
					indices.put(iIndex, (short) (y+gridSize*x));
					iIndex++;
					indices.put(iIndex, (short) (y+gridSize*x));
					iIndex++;
					indices.put(iIndex, (short) (y-1+gridSize*x));
					iIndex++;
					indices.put(iIndex, (short) (y-1+gridSize*(x-1)));
					iIndex++;
				}

			indices.position(0);
			
			GLES20.glUseProgram(shaderProgram.program);
			shaderProgram.bindLocations(mesh);
			GLES20.glUseProgram(0);

			// loads the image as a texture
			Bitmap b;

			BitmapFactory.Options op = new BitmapFactory.Options();
			op.inScaled = false;

			// The custom path is decoded scaled with 1024 as its argument. A missing path or a
			// failed decode drops to the first built-in background below, as does a failed
			// resource decode.
			if( backgroundResId == -1 ) {
				String backgroundPath = settings.preferences.getString("WaterRipples.WATER_CUSTOM_BCK_PATH", null);
				b = backgroundPath!=null?SettingsActivity.decodeFileScaled(backgroundPath, 1024):null;
			}else {
				b = BitmapFactory.decodeResource(getResources(), backgroundResId, op);
			}
			
			if( b == null ) b = BitmapFactory.decodeResource(getResources(), SettingsActivity.backgroundIds[0], op);

			int rotation = settings.preferences.getInt("WaterRipples.WATER_EFFECT_BCK_ROTATION", 0);
			
			Matrix mat = new Matrix();
			if( rotation!=0 )
				mat.postRotate(rotation);
			// The vertical flip is applied after the optional rotation, and createBitmap bakes
			// both into a new bitmap.
			mat.postScale(1,-1);
			
			b = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mat, true);
			

			// to know if we should scale the image to the height or the width
			float cwidth = screenWidth;
			float cheight = screenHeight;

			distx = 1.0f / (gridSize-1);
			float screenRatio = cwidth/cheight;

			int srcWidth = b.getWidth();
			int srcHeight = b.getHeight();
			// width of the drawn image, keeping the image ratio at a height of 1024
			int width = (int)((float)srcWidth/srcHeight*1024);
			// extra space on the left and right border
			float wd = distx*cheight*2;
			// wd is two grid spacings in screen pixels: gridSize 96 on a 1920 px tall screen gives
			// 2*1920/95 ≈ 40. It is added when the screen aspect times 1024 is below width+wd, as
			// on a 1080x1920 screen (576 < 1576).
			if ((int)(screenRatio*1024) < width+wd)
				width += (int)wd;

			int bitmapTextureSize = 1024;

			Bitmap bitmap = Bitmap.createBitmap(bitmapTextureSize, bitmapTextureSize, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(Color.TRANSPARENT);

			// the image is centered horizontally in the texture
			int offset = (bitmapTextureSize-width)/2;
			Rect rSrc = new Rect(0, 0, srcWidth, srcHeight);
			Rect rDst = new Rect(offset, 0, offset+width, bitmapTextureSize);
			canvas.drawBitmap(b, rSrc, rDst, null);
			b.recycle();

			GLES20.glEnable (GLES20.GL_TEXTURE_2D);

			texture = new IntArrayHolderExt();
			GLES20.glGenTextures (1, texture.values, 0);
			GLES20.glBindTexture  (GLES20.GL_TEXTURE_2D, texture.values[0]);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
			GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			bitmap.recycle();

			normalBuffer = mesh.findAttribute("a_normal").getFloatBuffer();
			
			// ready is set last, after the buffers and the texture exist; the rain thread and
			// onDrawFrame check it before using them.
			ready = true;
			
			GLES20.glClearColor(1f, 0f, 0f, 0f);		
		}

		/**
		 * Called when the surface changed size.
		 *
		 * Called after the surface is created and whenever the OpenGL ES surface size changes.
		 */
		@Override
		public void onSurfaceChanged (GL10 gl, int width, int height)
		{
			// The longer side is the reference: a 1080x1920 view gives viewScale {1.78, 1}.
			float size = Math.max(width, height);
			viewScale = new float[]{size/width, size/height};			
			viewWidth = width;
			viewHeight = height;
			
			// only the visible part of the grid is simulated
			minX = minY = 0;
			maxX = maxY = gridSize-1;
			// Only cells that map inside the view are stepped. With gridSize 96 in that portrait
			// view, per = 0.5625, minX = floor(48*0.4375) = 21 and maxX = ceil(48*1.5625) = 75.
			if( width > height ) {
				float per = 1.0f / viewScale[1];
				minY = (int) Math.floor((0.5*gridSize)*(1.0f-per));
				maxY = Math.min(gridSize-1, (int) Math.ceil ((0.5*gridSize)*(1.0f+per)));
			}else {
				float per = 1.0f / viewScale[0];
				minX = (int) Math.floor((0.5*gridSize)*(1.0f-per));
				maxX = Math.min(gridSize-1, (int) Math.ceil ((0.5*gridSize)*(1.0f+per)));
			}
		}
		

		/**
		 * Called to draw the current frame.
		 */
		@Override
		public synchronized void onDrawFrame (GL10 gl)
		{
			if( !ready ) return;
			
			IntArrayHolder texObj = texture;
			
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			
			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texObj.values[0]);

			GLES20.glUseProgram (shaderProgram.program);
			shaderProgram.bindMesh(mesh);

			// sets the shader variable u_ratio to the correct value
			int iRatio = shaderProgram.locations.get("u_ratio");
			float[] ratioVec = viewScale;
			GLES20.glUniform2f(iRatio, ratioVec[0], ratioVec[1]);

			int iTex = shaderProgram.locations.get("u_image");
			GLES20.glUniform1i(iTex, 0);

			// draws the array of vertices using the indices specified above
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, mesh.indexCount, GLES20.GL_UNSIGNED_SHORT, shaderProgram.mesh.indices);

			GLES20.glUseProgram(0);
			
			//only need to recompute the surrounding area of the ones that are displayed
			for( int i = minY; i<=maxY; ++i)
			{
				// At the window edges the neighbour index clamps to the cell itself, so the
				// missing side adds nothing to the Laplacian.
				int iy1 = i==minY ? i : i-1;
				int iy2 = i==maxY ? i : i+1; 
				
				for( int j = minX; j<=maxX; ++j)
				{
					int ix1 = j==minX ? j : j-1;
					int ix2 = j==maxX ? j : j+1;
					// slows the velocity down between iterations so that the effect damps
					velocities[j][i] += 0.5f*(currentHeights[ix1][i]+
							currentHeights[ix2][i]+ 
							currentHeights[j][iy1]+
							currentHeights[j][iy2]-4*currentHeights[j][i]);
					velocities[j][i] *= damping;
					// Results go to nextHeights, so each cell reads only the old heights during
					// this pass. Both velocity and new height are scaled by damping.
					nextHeights[j][i] = currentHeights[j][i]+0.7f*(velocities[j][i]);
					nextHeights[j][i] *= damping;
				}				
			}
			
			{
				// Swapping the arrays makes the new heights current without copying.
				float [][] temp = currentHeights;
				currentHeights = nextHeights;
				nextHeights = temp;
			}

			// calculates the normals
			int iNormal = 0;
			for (int i = 0; i < gridSize; ++i)
			{
				// Forward differences in x and y; the last row and column compare a cell with
				// itself and get zero slope. iNormal skips each z component.
				int iy = i==gridSize-1 ? i : i+1;
				for (int j = 0; j < gridSize; ++j)
				{
					int ix = j==gridSize-1 ? j : j+1;
					normalBuffer.put(iNormal, currentHeights[ix][i] - currentHeights[j][i]);
					iNormal++;
					normalBuffer.put(iNormal, currentHeights[j][iy] - currentHeights[j][i]);
					iNormal++;
					iNormal++;
				}
			}
		}
	}
}
