package effects;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import javax.microedition.khronos.opengles.GL10;

 /**
* Singleton batch that collects textured or coloured quads and draws them
* with a single glDrawElements call.
* 
* Obtain the batch with getInstance(), add quads with the add methods and
* call flush() to put them on the screen.
*/
public final class SpriteBatch
{
	// our mode, might be textured quads or just colored rects
	private int mode;
	
	// texture mode id
	private final int TEXTURE_MODE = 3;
	
	// buffer sizes
	private final int bufferCount = 1;
	private final int maxQuads = 127;
	private final float degToRad = 0.017453292f;
	
	// layer settings
	private final int layerCount = 1;
	private final int defaultSlot = 0;
	
	// texture we are building on
	private int boundTexture;

	// color we're using currently
	private int red;
	private int green;
	private int blue;
	private int alpha;
	
	private int lastRed;
	private int lastGreen;
	private int lastBlue;
	private int lastAlpha;
	
	// our vertex list and indices
	private short[][] vertices;
	private float[][] texCoords;
	private byte[] indices;
	private float[][] colors;
	
	private FloatBuffer[] texCoordBuffers;
	private FloatBuffer[] colorBuffers;
	private ShortBuffer[] vertexBuffers;
	private ByteBuffer indexBuffer;

	// build parmaeters for our vertices and indices
	private int indexCount;
	private int vertexBase;
	private int vertexCount;
	private int colorIndex;
	
	// texture cursor
	private int texIndex;
	
	// our blend mode
	private int blendMode;	
	
	// have we been initialised yet?
	private boolean initialized = false;

	// save final OpenGL state for scaling, translation etc
	private int lastScale[];
	private int lastTranslate[];
	private int matrixDepth = 0;
	
	// corner offsets of a rotated quad
	private float[] m_rect;
	
	// spare values, reset on init
	private int[] spare;
 
	// singleton instance
	private static SpriteBatch instance = null;
	
	// stats
	public int flushCount = 0;

	/**
	* @return instance of SpriteBatch 
	*/
	public static SpriteBatch getInstance()
	{
		// Every call runs init(), but init() only allocates on the first call after construction
		// or release(), so repeated calls keep the batch's pending quads and state.
		if(null == instance)
			instance = new SpriteBatch();
		
		instance.init();
		return instance;
	}
	
	// construct a new batch to render our quads etc
	public SpriteBatch()    
	{		
		m_rect = null;
		texCoords = null;
		texCoordBuffers = null;
		indexBuffer = null;
		matrixDepth = 0;
		
		// set defaults
		indexCount = 0;
		vertexBase = 0;
		mode = -1;
		red = 0;
		vertexCount = 0;
		boundTexture = -1;
		blue = 0;
		colorIndex = 0;
		texIndex = 0;
		blendMode = -1;
				
		lastScale = new int[ 3 ];
		lastTranslate = new int[ 3 ];	
		vertices = null;
		vertexBuffers = null;
		m_rect = null;
		indices = null;
		spare = new int[ 4 ];
		alpha = 0;
	}

	// destroy
	public void release()
	{
		for ( int i = 0; i < bufferCount; i++ )
		{
			vertexBuffers[ i ] = null;
			texCoordBuffers[ i ] = null;
			colorBuffers[ i ] = null;
		}

		vertices = null;
		vertexBuffers = null;
		
		texCoords = null;
		texCoordBuffers = null;
		
		colors = null;
		colorBuffers = null;
		
		m_rect = null;
		
		lastScale = null;
		lastTranslate = null;
		spare = null;
		// Clearing the singleton makes the next getInstance() build a fresh batch and allocate new
		// buffers.
		instance = null;
		
		initialized = false;
	}
	
	public void reset( GL10 gl )
	{
		// clear to black
		gl.glClearColor( 0.0f, 0.0f, 0.0f, 1.0f );
		// Counters are zeroed without drawing, so any quads still pending are dropped rather than
		// flushed.
		gl.glClear( GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT );
				
		// reset defaults
		boundTexture = -1;
		mode = -1;
		indexCount = 0;
		vertexBase = 0;
		vertexCount = 0;
		texIndex = 0;
		colorIndex = 0;
	}
	
	public void bindTexture( GL10 gl, int newTex )
	{
		// Entering texture mode from any other mode flushes first, because the colour and texture
		// paths read different client arrays.
		if( mode != TEXTURE_MODE )
		{
			// flush whatever was being rendered before switching mode
			flush( gl );
		
			// gl paramaters
			gl.glEnable( GL10.GL_TEXTURE_2D );
			gl.glDisableClientState( GL10.GL_COLOR_ARRAY );
			gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
			gl.glBindTexture( GL10.GL_TEXTURE_2D, newTex );
			boundTexture = newTex;
			mode = TEXTURE_MODE;
			// The return skips the rebind check below, since the texture was just bound.
			return;
		}
		
		// bind new texture and flush if need be
		if( boundTexture != newTex )
		{
			flush( gl );
			boundTexture = newTex;
			gl.glBindTexture( GL10.GL_TEXTURE_2D, newTex );			
		}
	}
	
	/**
	 * Colour rects take their per-vertex colour from setTint(), not setColor().
	 */
	public void addColorRect( GL10 gl, int x, int y, int w, int h )
	{
		// our mode might have changed (1 = colored quads)
		if ( mode != 1 )
		{
			// flush whatever was being rendered before switching mode
			flush( gl );
			
			// if we came from a texture or a reset, shut down texture mode
			if( mode == TEXTURE_MODE || mode == -1 ) 
			{
				// no longer rendering texture data
				gl.glDisableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
				gl.glDisable( GL10.GL_TEXTURE_2D );
				
				// clientstate for colors
				gl.glEnableClientState( GL10.GL_COLOR_ARRAY );
			}
						
			// force texture rebind;
			boundTexture = -1;
		}		
		else if ( vertexCount > ( maxQuads - 18 ) )
			flush(  gl );
		
		// set mode		
		mode = 1;

		// add indices for a quad
		indices[ indexCount++ ] = (byte) ( vertexBase + 0 );
		indices[ indexCount++ ] = (byte) (vertexBase + 1 );
		indices[ indexCount++ ] = (byte) (vertexBase + 2 );
		
		indices[ indexCount++ ] = (byte) ( vertexBase + 0 );
		indices[ indexCount++ ] = (byte) (vertexBase + 3 );
		indices[ indexCount++ ] = (byte) (vertexBase + 2 );
		
		// need a few vertices
		vertexBase += 4;
 	 		
		vertices[ 0 ][ vertexCount++ ] = (short)x; // top left ( 0 )
 		// Y is negated so that screen-style coordinates growing downward map onto a GL axis that
 		// grows upward. For example, y = 10 and h = 20 give -10 and -30.
 		vertices[ 0 ][ vertexCount++ ] = (short)( -y );
 		
		vertices[ 0 ][ vertexCount++ ] = (short)x; // bottom left ( 1 )
 	 	vertices[ 0 ][ vertexCount++ ] = (short)( -( y + h ));

 	 	vertices[ 0 ][ vertexCount++ ] = (short)( x + w ); // bottom right ( 2 )
 	 	vertices[ 0 ][ vertexCount++ ] = (short)( -( y + h ));

 	 	vertices[ 0 ][ vertexCount++ ] = (short)( x + w ); // top right ( 3 )
 	 	vertices[ 0 ][ vertexCount++ ] = (short)( -y );
 	 	
 	 	// our drawing colour
 	 	float redOut = (float)red / 255.f;
 	 	float greenOut = (float)green / 255.f;
 	 	float blueOut = (float)blue / 255.f;
 	 	float alphaOut = (float)alpha / 255.f;
 	 	
 	 	// The same colour is written to all four corners, 16 floats per quad.
 	 	for ( int i = 0; i < 4; i++ )
 	 	{
 	 		colors[ 0 ][ colorIndex++ ] = redOut;
 	 		colors[ 0 ][ colorIndex++ ] = greenOut;
 	 		colors[ 0 ][ colorIndex++ ] = blueOut;
 	 		colors[ 0 ][ colorIndex++ ] = alphaOut;
 	 	} 
	}
	
	// add a texrect with a texture slice
	public void addTexRect( GL10 gl, int textureID, int x, int y, 
							int width, int height,
							float slice_x, float slice_y, float slice_w, float slice_h )
	{	
		// our mode might have changed
		if ( mode != TEXTURE_MODE )
		{
			// flush whatever was being rendered before switching mode
			flush( gl );
		
			// gl paramaters
			gl.glEnable( GL10.GL_TEXTURE_2D );
			gl.glDisableClientState( GL10.GL_COLOR_ARRAY );
			gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
			gl.glBindTexture( GL10.GL_TEXTURE_2D, textureID );
			boundTexture = textureID;
		}		
		
		// bind new texture and flush if need be
		if( boundTexture != textureID )
		{
			flush( gl );
			boundTexture = textureID;
			gl.glBindTexture( GL10.GL_TEXTURE_2D, textureID );			
		}
		
		// time to flush and start afresh?
		else if ( vertexCount > ( maxQuads - 12 ) )  
		{
			flush( gl );
		}
		
		// set mode		
		mode = TEXTURE_MODE;

		// add indices for a quad
		indices[ indexCount++ ] = (byte) ( vertexBase + 0 );
		indices[ indexCount++ ] = (byte) (vertexBase + 1 );
		indices[ indexCount++ ] = (byte) (vertexBase + 2 );
		
		indices[ indexCount++ ] = (byte) ( vertexBase + 0 );
		indices[ indexCount++ ] = (byte) (vertexBase + 3 );
		indices[ indexCount++ ] = (byte) (vertexBase + 2 );
		
		// need a few vertices
		vertexBase += 4;
 	
 	 	vertices[ 0 ][ vertexCount++ ] = (short)x; // top left ( 0 )
 		vertices[ 0 ][ vertexCount++ ] = (short)( -y );
 		
		vertices[ 0 ][ vertexCount++ ] = (short)x; // bottom left ( 1 )
 	 	vertices[ 0 ][ vertexCount++ ] = (short)( -( y + height ));

 	 	vertices[ 0 ][ vertexCount++ ] = (short)( x + width ); // bottom right ( 2 )
 	 	vertices[ 0 ][ vertexCount++ ] = (short)( -( y + height ));

 	 	vertices[ 0 ][ vertexCount++ ] = (short)( x + width ); // top right ( 3 )
 	 	vertices[ 0 ][ vertexCount++ ] = (short)( -y );
 	 	
 	 	// texture co-oridnates
 	 	texCoords[ 0 ][ texIndex++ ] = slice_x;
 	 	// Slice values go straight into the texture coordinates, so they are in the texture's own
 	 	// coordinate space. The corner order matches the vertices.
 	 	texCoords[ 0 ][ texIndex++ ] = slice_y;
 	 	
 	 	texCoords[ 0 ][ texIndex++ ] = slice_x;
 	 	texCoords[ 0 ][ texIndex++ ] = slice_y + slice_h;
 	 	
 	 	texCoords[ 0 ][ texIndex++ ] = slice_x + slice_w;
 	 	texCoords[ 0 ][ texIndex++ ] = slice_y + slice_h;

 	 	texCoords[ 0 ][ texIndex++ ] = slice_x + slice_w;
 	 	texCoords[ 0 ][ texIndex++ ] = slice_y;
	}
	
	// set scale and translation for our sprites
	public void setTransform( GL10 gl, int scaleX, int scaleY, int scaleZ, int tX, int tY, int tZ )
	{
		// flush only if something changed, so we can batch transformed works up
		if ( lastScale[ 0 ] != scaleX || 
			 lastScale[ 1 ] != scaleY || 
			 lastScale[ 2 ] != scaleZ || 
			 lastTranslate[ 0 ] != tX || 
			 lastTranslate[ 1 ] != tY || 
			 lastTranslate[ 2 ] != tZ )
		{
			// flush current batch
			flush( gl );
			
			// easy access to matrix states
			lastTranslate[ 0 ] = tX;
			lastTranslate[ 1 ] = tY;
			lastTranslate[ 2 ] = tZ;
			
			lastScale[ 0 ] = scaleX;
			lastScale[ 1 ] = scaleY;
			lastScale[ 2 ] = scaleZ;
			
			// set scaling and translation, replacing the transform set before
			if ( matrixDepth > 0 )
			{
				gl.glPopMatrix();
				matrixDepth--;
			}
			gl.glPushMatrix();
			matrixDepth++;
			gl.glTranslatef( tX, tY, tZ );
			// Scale is given in percent. For example, 150 becomes 1.5 and 100 means unchanged.
			gl.glScalef( (float)scaleX / 100.f, (float)scaleY / 100.f, (float)scaleZ / 100.f  );	
		}
	}
	
	// we have a more expensive way of adding rotated textures. basicly we'll iterate through the points
	// and simulate a rotation of the sprite
	public void addTexRotated( GL10 gl, int textureID, int x, int y, 
							   int origin_x, int origin_y, int width, int height,
							   float sliceX, float sliceY, float sliceW, float sliceH,
							   int transform, int angle, float scale_x, float scale_y )
	{
		// nothing to draw for an empty quad
		if ( width == 0 || height == 0 )
			return;
		
		/// our mode might have changed
		if ( mode != TEXTURE_MODE )
		{
			// flush whatever was being rendered before switching mode
			flush( gl );
		
			// gl paramaters
			gl.glEnable( GL10.GL_TEXTURE_2D );
			gl.glDisableClientState( GL10.GL_COLOR_ARRAY );
			gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
			gl.glBindTexture( GL10.GL_TEXTURE_2D, textureID );
			boundTexture = textureID;
		}		
		
		// bind new texture and flush if need be
		if( boundTexture != textureID )
		{
			flush( gl );
			boundTexture = textureID;
			gl.glBindTexture( GL10.GL_TEXTURE_2D, textureID );			
		}
		
		// time to flush and start afresh?
		else if ( vertexCount > ( maxQuads - 12 ) )  
		{
			flush( gl );
		}
				
		 // set mode		
		mode = TEXTURE_MODE;
		
		// do we need to flip the image for some reason?
		if ( ( transform & 1 ) != 0 && ( transform & 2 ) != 0 )
		{
			// double flip
			m_rect[ 0 ] = origin_x + ( width * scale_x );
			m_rect[ 1 ] = origin_y + ( ( height * scale_y ) );
			m_rect[ 2 ] = origin_x +  ( width * scale_x );
			m_rect[ 3 ] = origin_y;
			m_rect[ 4 ] = origin_x;
			m_rect[ 5 ] = origin_y;
			m_rect[ 6 ] = origin_x;
			m_rect[ 7 ] = origin_y + ( height * scale_y );			

		}
		else if ( ( transform & 1 ) != 0 )
		{
			// xflip
			m_rect[ 0 ] = origin_x + ( width * scale_x );
			m_rect[ 1 ] = origin_y;
			m_rect[ 2 ] = origin_x + ( width * scale_x );
			m_rect[ 3 ] = origin_y + ( ( height * scale_y ) );
			m_rect[ 4 ] = origin_x;
			m_rect[ 5 ] = origin_y + ( ( height * scale_y ) );
			m_rect[ 6 ] = origin_x;
			m_rect[ 7 ] = origin_y;
		}
		else if ( ( transform & 2 ) != 0 )
		{
			// yflip
			m_rect[ 0 ] = origin_x;
			m_rect[ 1 ] = origin_y + ( height * scale_y );
			m_rect[ 2 ] = origin_x;
			m_rect[ 3 ] = origin_y;
			m_rect[ 4 ] = origin_x + ( width * scale_x );
			m_rect[ 5 ] = origin_y;
			m_rect[ 6 ] = origin_x + ( width * scale_x );
			m_rect[ 7 ] = origin_y + ( height * scale_y );
		}
		else
		{
			// default
			m_rect[ 0 ] = origin_x;
			m_rect[ 1 ] = origin_y;
			
			m_rect[ 2 ] = origin_x;
			m_rect[ 3 ] = origin_y + ( ( height * scale_y ) );
			
			m_rect[ 4 ] = origin_x + ( width * scale_x );
			m_rect[ 5 ] = origin_y + ( ( height * scale_y ) );
			
			m_rect[ 6 ] = origin_x + ( width * scale_x );
			m_rect[ 7 ] = origin_y;
		}
		
		// do we want to rotate first?
		if( angle != 0 )
		{
			// some lazy inits
			float sine, cosine;
			float nx, ny, tempx, tempy;
			// An x mirror reverses the direction of rotation. For example, 30 becomes 330.
			if ( ( transform & 1 ) != 0 )
				angle = 360 - ( angle % 360 );
			else
				angle = angle % 360;
			
			// grab sin cos in one go
			float angle_deg = degToRad * angle;
    		sine = (float) Math.sin( angle_deg );
    		cosine = (float) Math.cos( angle_deg );
    		
    		// rotate each point
    		for ( int point = 0; point < 4; point++ )
    		{
    			// Offsets are rotated about the local point (0, 0), which lands on (x, y) below.
    			// Origin offsets are inside m_rect, so the sprite turns around (x, y), not around
    			// its own corner.
    			nx = m_rect[ point << 1 ];
    			ny = m_rect[ ( point << 1 ) + 1 ];
    			
    			// For mirrored axes the offset is first shifted back by the scaled size and
    			// restored after rotation. This keeps the pivot consistent with the mirrored
    			// layout.
    			if ( ( transform & 1 ) != 0 )
    				nx -= (float) width * scale_x;  	
    			if ( ( transform & 2 ) != 0 )
    				ny -= (float)  height * scale_y;   
    			
    			
				tempx = (float) ( ( nx * cosine ) - ( ny * sine ) );
				tempy = (float) (  ( nx * sine ) + ( ny * cosine ) );    		
    			
				m_rect[ point << 1 ] = tempx;
				m_rect[ ( point << 1 ) + 1 ] = tempy; 
				
				// unrotate
				if ( ( transform & 1 ) != 0 )
					m_rect[ point << 1 ] += (float) width * scale_x;  	
				if ( ( transform & 2 ) != 0 )
					m_rect[ ( point << 1 ) + 1 ] += (float)  height * scale_y;    
    		}		
		}		
		
		// add indices for a quad
		indices[ indexCount++ ] = (byte) ( vertexBase + 0 );
		indices[ indexCount++ ] = (byte) (vertexBase + 1 );
		indices[ indexCount++ ] = (byte) (vertexBase + 2 );
		
		indices[ indexCount++ ] = (byte) ( vertexBase + 0 );
		indices[ indexCount++ ] = (byte) (vertexBase + 3 );
		indices[ indexCount++ ] = (byte) (vertexBase + 2 );
		
		// need a few vertices
		vertexBase += 4;

 	 	// The fractional parts of the rotated positions are dropped by the cast to short.
 	 	vertices[ 0 ][ vertexCount++ ] = (short)( x + m_rect[ 0 ] ); // top left ( 0 )
 		vertices[ 0 ][ vertexCount++ ] = (short)( -( y + m_rect[ 1 ] ));
 		
		vertices[ 0 ][ vertexCount++ ] = (short)(  x + m_rect[ 2 ]); // bottom left ( 1 )
 	 	vertices[ 0 ][ vertexCount++ ] = (short)( -( y + m_rect[ 3 ] ));

 	 	vertices[ 0 ][ vertexCount++ ] = (short)( x + m_rect[ 4 ] ); // bottom right ( 2 )
 	 	vertices[ 0 ][ vertexCount++ ] = (short)( -( y + m_rect[ 5 ] ));

 	 	vertices[ 0 ][ vertexCount++ ] = (short)(  x + m_rect[ 6 ] ); // top right ( 3 )
 	 	vertices[ 0 ][ vertexCount++ ] = (short)( -( y + m_rect[ 7 ] ));
 	 		
 	 	// texture co-oridnates
 	 	texCoords[ 0 ][ texIndex++ ] = sliceX;
 	 	texCoords[ 0 ][ texIndex++ ] = sliceY;
 	 	
 	 	texCoords[ 0 ][ texIndex++ ] = sliceX;
 	 	texCoords[ 0 ][ texIndex++ ] = sliceY + sliceH;
 	 	
 	 	texCoords[ 0 ][ texIndex++ ] = sliceX + sliceW;
 	 	texCoords[ 0 ][ texIndex++ ] = sliceY + sliceH;

 	 	texCoords[ 0 ][ texIndex++ ] = sliceX + sliceW;
 	 	texCoords[ 0 ][ texIndex++ ] = sliceY;		
	}
	
	/**
	 * Add a quad from precomputed vertex and texture coordinates.
	 * 
	 * @param textureID ID of the texture were rendering for this sprite
	 * @param dest destination coordinates, entries 0-5, 8 and 9 are used
	 * @param uv texture coordinates, entries 0-5, 8 and 9 are used
	 */
	public void addTexIndexed( GL10 gl, int textureID, int[] dest, float[] uv )
	{
		// our mode might have changed
		if ( mode != TEXTURE_MODE )
		{
			// flush whatever was being rendered before switching mode
			flush( gl );
		
			// gl paramaters
			gl.glEnable( GL10.GL_TEXTURE_2D );
			gl.glDisableClientState( GL10.GL_COLOR_ARRAY );
			gl.glEnableClientState( GL10.GL_TEXTURE_COORD_ARRAY );
			gl.glBindTexture( GL10.GL_TEXTURE_2D, textureID );
			boundTexture = textureID;
		}		
		
		// bind new texture and flush if need be
		if( boundTexture != textureID )
		{
			flush( gl );
			boundTexture = textureID;
			gl.glBindTexture( GL10.GL_TEXTURE_2D, textureID );			
		}
		
		// time to flush and start afresh?
		else if ( vertexCount > ( maxQuads - 12 ) )  
		{
			flush( gl );
		}
		
		// set mode		
		mode = TEXTURE_MODE;

		// add indices for a quad
		indices[ indexCount++ ] = (byte) ( vertexBase + 0 );
		indices[ indexCount++ ] = (byte) (vertexBase + 1 );
		indices[ indexCount++ ] = (byte) (vertexBase + 2 );
		
		indices[ indexCount++ ] = (byte) ( vertexBase + 0 );
		indices[ indexCount++ ] = (byte) (vertexBase + 3 );
		indices[ indexCount++ ] = (byte) (vertexBase + 2 );
		
		// need a few vertices
		vertexBase += 4;
 	
 	 	// Entries 6 and 7 of dest and uv are skipped. The values are taken as already in GL space,
 	 	// with no y negation.
 	 	vertices[ 0 ][ vertexCount++ ] = (short)dest[ 0 ]; // top left ( 0 )
 		vertices[ 0 ][ vertexCount++ ] = (short)dest[ 1 ] ;
 		
		vertices[ 0 ][ vertexCount++ ] = (short)dest[ 2 ]; // bottom left ( 1 )
 	 	vertices[ 0 ][ vertexCount++ ] = (short)dest[ 3 ];

 	 	vertices[ 0 ][ vertexCount++ ] = (short)dest[ 4 ]; // bottom right ( 2 )
 	 	vertices[ 0 ][ vertexCount++ ] = (short)dest[ 5 ];

 	 	vertices[ 0 ][ vertexCount++ ] = (short)dest[ 8 ]; // top right ( 3 )
 	 	vertices[ 0 ][ vertexCount++ ] = (short)dest[ 9 ];
 	 	
 	 	// texture co-oridnates
 	 	texCoords[ 0 ][ texIndex++ ] = uv[ 0 ];
 	 	texCoords[ 0 ][ texIndex++ ] = uv[ 1 ];
 	 	
 	 	texCoords[ 0 ][ texIndex++ ] = uv[ 2 ];
 	 	texCoords[ 0 ][ texIndex++ ] = uv[ 3 ];
 	 	
 	 	texCoords[ 0 ][ texIndex++ ] = uv[ 4 ];
 	 	texCoords[ 0 ][ texIndex++ ] = uv[ 5 ];

 	 	texCoords[ 0 ][ texIndex++ ] = uv[ 8 ];
 	 	texCoords[ 0 ][ texIndex++ ] = uv[ 9 ];	
	}
		
	// init the batching system
	public void init( )
	{
		if ( !initialized )
		{
			// set defaults
			boundTexture = -1;
			red = green = blue = alpha = 0;	
			lastRed = lastGreen = lastBlue = lastAlpha = 0;
			indexCount = 0;
			vertexBase = 0;
			// 190 index bytes are enough for the largest batch of 15 quads, which needs 90.
			indices = new byte[ 190 ];	
			indexBuffer = ByteBuffer.allocateDirect( 190 );
			// The vertex array holds 127 shorts, enough for 15 quads at 8 shorts each. The
			// texture-coordinate array has the same length.
			vertices = new short[ 1 ][ maxQuads ];	
			vertexBuffers = new ShortBuffer[ 1 ];
			texCoords = new float[ 1 ][ maxQuads ];
			texCoordBuffers = new FloatBuffer[ 1 ];
			// The colour array is twice the vertex length, because each corner has 4 colour floats
			// but only 2 position shorts.
			colors = new float[ 1 ][ 2 * maxQuads ];
			colorBuffers = new FloatBuffer[ 1 ];
			m_rect = new float[ 8 ];
			vertexCount = 0;
			texIndex = 0;
			colorIndex = 0;
			mode = -1;
			blendMode = -1;
			lastScale = new int[ 3 ];
			lastTranslate = new int[ 3 ];	
			matrixDepth = 0;
			spare = new int[ 4 ];
			vertexCount = 0;	
	
			// bind to our buffers		
			for ( int i = 0; i < bufferCount; i++ )
			{
				if ( vertexBuffers[ i ] == null )
				{
					// The byte size is the element count times the element size: 2 bytes per short
					// and 4 bytes per float.
					ByteBuffer vertexBufferByteBuffer = ByteBuffer.allocateDirect( vertices[ i ].length *	2 );
					// Native byte order is needed so GL reads the direct buffers correctly.
					vertexBufferByteBuffer.order( ByteOrder.nativeOrder() );
					vertexBuffers[ i ] = vertexBufferByteBuffer.asShortBuffer(); 
					vertexBuffers[ i ].position( 0 );
				}			
				
				if ( texCoordBuffers[ i ] == null )
				{
					ByteBuffer texCoordByteBuffer = ByteBuffer.allocateDirect( texCoords[ i ].length * 4 );
					texCoordByteBuffer.order( ByteOrder.nativeOrder() );
					texCoordBuffers[ i ] = texCoordByteBuffer.asFloatBuffer();
					texCoordBuffers[ i ].position( 0 );
				}
					
				if ( colorBuffers[ i ] == null )
				{
					ByteBuffer colorByteBuffer = ByteBuffer.allocateDirect( colors[ i ].length * 4 );
					colorByteBuffer.order( ByteOrder.nativeOrder() );
					colorBuffers[ i ] = colorByteBuffer.asFloatBuffer();
					colorBuffers[ i ].position( 0 );
				}
			}
			
			// set scale and translate
			lastScale[ 0 ] = 100;
			lastScale[ 1 ] = 100;
			lastScale[ 2 ] = 100;
			lastTranslate[ 0 ] = 0;
			lastTranslate[ 1 ] = 0;
			lastTranslate[ 2 ] = 0;
			spare[ 0 ] = 0;
			spare[ 1 ] = 0;
			spare[ 2 ] = 0;
			spare[ 3 ] = 0;				
		}
			
		// all set
		initialized = true;
	}
		
	// reset any transforms and scale
	public void popTransforms( GL10 gl )
	{		
		// flush pending quads before popping
		if ( matrixDepth > 0 )
			flush( gl );

		// pop all transforms
		for ( int i = 0; i < matrixDepth; i++ )
		{
			gl.glPopMatrix();			
		}
		
		// no more depth
		matrixDepth = 0;
		
		// default scale/translation
		lastScale[ 0 ] = 100;
		lastScale[ 1 ] = 100;
		lastScale[ 2 ] = 100;		
		lastTranslate[ 0 ] = 0;
		lastTranslate[ 1 ] = 0;
		lastTranslate[ 2 ] = 0;		
	}
	
	// set the global blend mode
	public void setBlend( GL10 gl, int blendMode )
	{
		// blend change?
		if ( this.blendMode != blendMode )
		{			
			// The flush comes before glBlendFunc so queued quads are drawn with the old blend
			// function. Mode 2 and any unlisted mode only record the value and change no GL state.
			flush( gl );
			
			this.blendMode = blendMode;
			
			// set our blending function depending on our mode
			switch( blendMode )
			{
				case 0:
				{
					gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA );
					break;
				}
				
				case 1:
				{
					gl.glBlendFunc( GL10.GL_SRC_ALPHA, GL10.GL_ONE );
					break;
				}
				
				case 3:
				{
					gl.glBlendFunc( GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA );
					break;
				}
				
				default:
					break;				
			}
		}		
	}
	
	// set the color
	public void setColor( GL10 gl, int red, int green, int blue, int alpha )
	{
		// check if the color we're using is different
		if( lastRed != red || lastGreen != green || lastBlue != blue || lastAlpha != alpha  )
		{
			// redo this
			flush( gl );
			
			// set the gl colour
			gl.glColor4f( (float)red / 255.f, (float)green / 255.f, (float)blue / 255.f, (float)alpha / 255.f );

			// next check is on these
			lastRed = red;
			lastGreen = green;
			lastBlue = blue;
			lastAlpha = alpha;			
		}		
	}
	
	// flush to the screen
	public void flush( GL10 gl )
	{
		// draw nothing?
		if( vertexCount <= 0 )
		{
			vertexCount = 0;
			return;
		}

		flushCount++;
		// how we load vertex info depends on what's being rendered
		switch( mode )
		{
			// drawing colored quads
			case 1:
			{
				// pass in vertex data
				vertexBuffers[ 0 ].put( vertices[ 0 ] );				
				colorBuffers[ 0 ].put( colors[ 0 ] );
				
				// move back cursor
				vertexBuffers[ 0 ].position( 0 );
				colorBuffers[ 0 ].position( 0 );

				// color enabled
				gl.glColorPointer( 4, GL10.GL_FLOAT, 0, colorBuffers[ 0 ] );
				gl.glVertexPointer( 2, GL10.GL_SHORT, 0, vertexBuffers[ 0 ] );	
				
				// indices				
				indexBuffer.put( indices );				
				indexBuffer.position( 0 );				
				
				// and put the verts on the screen
				gl.glDrawElements( GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_BYTE, indexBuffer );
				break;
			}
			
			// drawing textured quads
			case TEXTURE_MODE:
			{
				vertexBuffers[ 0 ].put( vertices[ 0 ] );				
				texCoordBuffers[ 0 ].put( texCoords[ 0 ] );
				
				// move back cursor
				vertexBuffers[ 0 ].position( 0 );
				texCoordBuffers[ 0 ].position( 0 );

				gl.glVertexPointer( 2, GL10.GL_SHORT, 0, vertexBuffers[ 0 ] );
				gl.glTexCoordPointer( 2, GL10.GL_FLOAT, 0, texCoordBuffers[ 0 ] );					
				
				// indices				
				indexBuffer.put( indices );				
				indexBuffer.position( 0 );				
				
				// and put the verts on the screen
				gl.glDrawElements( GL10.GL_TRIANGLES, indexCount, GL10.GL_UNSIGNED_BYTE, indexBuffer );
				break;
			}
				
			// With mode -1 nothing is drawn, but the counters below are still cleared.
			default:
				// do nothing here
				break;
		}
				
		// reset pointers
		indexCount = 0;
		vertexBase = 0;
		vertexCount = 0;
		texIndex = 0;
		colorIndex = 0;		
	}
	/**
	 * Only stores the colour for later addColorRect() calls. It neither flushes nor touches GL
	 * state, so rects already queued keep their old colour.
	 */
	public void setTint( GL10 gl, int r, int g, int b, int a )
	{
		red = r;
		green = g;
		blue = b;
		alpha = a;
	}
}
