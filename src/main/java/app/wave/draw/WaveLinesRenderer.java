package app.wave.draw;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;

import com.pritaza.wavelines.app.WaveLinesApp;

import app.wave.lines.theme.Theme;

import java.util.Random;

/**
 * Drawer for the wave lines.
 * The lines are drawn using concatenated cubic Bezier curves, which
 * allows to create a pretty accurate approximation of a sine wave
 * with each curve having a different speed and position offset.
 */
public class WaveLinesRenderer {

	/**
	 * One wave row. The leaderIndex field links a follower line to the line whose offset it mirrors.
	 */
	public static class WaveLine {
		private float spanLength;		// approximation span length
		private float yOffset;			// how much vertical space the line takes on screen

		private float yVelocity;		// offset velocity
		private float phase;			// sine "position"
		private float phaseSpeed;		// sine "velocity"
		private float startX;			// starting X coord
		private float xVelocity;	// X velocity
		private float strokeWidth;		// line width, 0 - filled line strip
		private int color;				// draw color
		private int leaderIndex;		// index of the line whose offset this one follows, -1 for none
		
		private WaveLine(float spanLength, float yOffset, float yVelocity, 
					     float phase, float phaseSpeed, float startX, float xVelocity,
					     float strokeWidth, int color, int leaderIndex) {

			this.spanLength = spanLength;
			this.yOffset = yOffset;
			
			this.yVelocity = yVelocity;
			this.phase = phase;
			this.phaseSpeed = phaseSpeed;
			this.startX = startX;
			this.xVelocity = xVelocity;
			
			this.strokeWidth = strokeWidth;
			this.color = color;
			this.leaderIndex = leaderIndex;
		}
	}

	private static final long startTimeMillis=System.currentTimeMillis();

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	
	/* View size */
	private float viewWidth;
	private float viewHeight;

	private long lastFrameTime;

	/* Max diagonal length */
	private float contentWidth;
	
	/**
	 * Drawing parameters
	 */
	private float minY;
	private float maxY;
	private float centerY;
	private float amplitude;

	/**
	 * Scale value for line widths
	 */
	private float density = WaveLinesApp.density;

	/**
	 * Drawer needs to rebuild its internal state according to the configuration?
	 */
	private boolean needsRebuild = true;

	/**
	 * Needs view initialization before build?
	 */
	private boolean needsInit = true;

	private Theme config;
	
	
	/**
	 * Reflect out-of-range value with its direction reversal.
	 */
	private static float reflect(float x, float lo, float hi) {
		if (x > hi) {
			return hi - (x - hi);
		} else if (x < lo) {
			return lo + (lo - x);
		}
		
		return x;
	}
	
	private void advanceLine(WaveLine ln, double time) {
		ln.phase += ln.phaseSpeed * time;
		
		ln.startX += ln.xVelocity * time;
		// Keeps startX in (-2*span, 0] so the path always begins left of the content. Each span is
		// one full S-curve, so a shift by whole spans leaves the pattern unchanged.
		if (ln.startX > 0) {
			ln.startX -= ln.spanLength * 2;
		}
		
		if (ln.leaderIndex > -1) {
			// Mirrors the leader around centerY, with minY as the floor. Followers have higher
			// indices and advance first, so they read the leader's offset from the previous frame.
			ln.yOffset = Math.max(minY, centerY - config.lines[ln.leaderIndex].yOffset);
		} else if (ln.yVelocity != 0) {
			ln.yOffset += ln.yVelocity * time;
			if (ln.yOffset > maxY || ln.yOffset < minY) {
				ln.yOffset = reflect(ln.yOffset, minY, maxY);
				ln.yVelocity = -ln.yVelocity;
			}
		}
	}

	/**
	 * Returns false until the size and config are usable; drawFrame then skips the frame and
	 * retries on the next one. config.lines must hold lineCount entries, and strokeWidths must not
	 * be empty.
	 */
	private boolean prepareLines() {
		if (viewWidth < 1 || viewHeight < 1)
			return false;
		
		if (config == null || config.lineCount < 2
				|| config.colors == null || config.colors.length < 2)
			return false;

		/* Lines cover the diagonal length */
		contentWidth = (float) Math.ceil(Math.sqrt(viewWidth * viewWidth + viewHeight * viewHeight));

		// For contentWidth 1000 and 5 lines: viewThird 200, maxY 400, minY 66, centerY 433.
		float viewThird = contentWidth / config.lineCount;
		maxY = (float) Math.ceil(viewThird * 2);
		minY = viewThird * 0.33f;
		centerY = maxY + minY * 0.5f;

		amplitude = config.amplitude * contentWidth;

		// Lines are rebuilt only after setSize or for a config with no lines yet. A config swap
		// alone recomputes only the bounds above.
		if (needsInit || config.lines[0] == null) {
			needsInit = false;

			float[] yOffsets = null;
			float[] yVelocities = null;
			int[] swapIndices = null;
			int nonfixedLines = 0;

			if (config.evenSpacing) {
				// evenly spaced lines; nothing to configure
			} else {
				// random mode; have different offsets and velocities
				nonfixedLines = (int) Math.ceil(config.lineCount * 0.5f);
				yOffsets = new float[nonfixedLines];
				yVelocities = new float[nonfixedLines];
				swapIndices = new int[nonfixedLines];

				// Seeded with the class load time, so every rebuild in the same process repeats
				// the same offsets.
				Random rand = new Random(startTimeMillis);
				
				float yRange = maxY - minY;
				for (int i = 0; i < nonfixedLines; ++ i) {
					yOffsets[i] = minY + rand.nextFloat() * yRange;
				}
				
				float minVelocity = contentWidth * (0.0002f + config.driftSpeed);
				float velocityRange = contentWidth * 0.002f;
				
				for (int i = 0; i < nonfixedLines; ++ i) {
					yVelocities[i] = (rand.nextBoolean() ? -1 : 1) * (minVelocity + rand.nextFloat() * velocityRange);
					swapIndices[i] = i;
				}
				
				/* Fisher-Yates shuffle (in-place) */
				for (int i = nonfixedLines; i > 1; -- i) {
					int target = rand.nextInt(i);
					int tempSwap = swapIndices[target];
					swapIndices[target] = swapIndices[i-1];
					swapIndices[i-1] = tempSwap;
				}
			}

			final int numberOfColors = config.colors.length;
			final int numberOfWidths = config.strokeWidths.length;
			int startWithColor = 0;

			if (config.randomColorStart) {
				// randomize color array start position
				startWithColor = (int) Math.round(Math.random() * numberOfColors);
			}
			
			/* Span length of a single wave */
			final int spanLength = (int) Math.ceil(contentWidth / config.waveCount);

			/* Default vertical space of a line */
			final float refLength = contentWidth / config.lineCount;

			/* Start X of the first line, two spans to the left */
			float offsetX = spanLength * -2;
			
			/* Start each new line alternatively */
			final float offsetDelta = config.startShift * (2.0f * spanLength / config.lineCount);
			final float phaseMoveX = contentWidth * config.scrollSpeed;

			WaveLine line=null;
			int idx=config.lineCount;
			while (idx-- > 0) {
				int color = config.colors[startWithColor % numberOfColors];
				float strokeWidth = density * config.strokeWidths[startWithColor % numberOfWidths];
				float yOfs=refLength,yVel=0;
				int leaderIndex=-1;

				if (!config.evenSpacing) {
					// in random mode half of the lines follow a shuffled line, the rest get random offsets and speeds
					if (idx >= nonfixedLines) {
						leaderIndex = swapIndices[idx-nonfixedLines];
					} else {
						yOfs = yOffsets[idx];
						yVel = yVelocities[idx];
					}
				}

				// Copies span, phase and speeds from the previously built line, so the waves stay
				// in step.
				if (config.alignedStart && line != null) {
					// If overlapping start lines at the same position
					line = new WaveLine(line.spanLength, yOfs, yVel, 
						line.phase, line.phaseSpeed, offsetX, line.xVelocity, strokeWidth, color, leaderIndex);
				} else {
					float initPhase;
					if (config.alignedStart || offsetDelta != 0) {
						initPhase = 1;
					} else {
						initPhase = (float) Math.random();
					}

					line = new WaveLine(spanLength, yOfs, yVel, 1.57f,
						config.phaseSpeed, offsetX * initPhase, phaseMoveX, strokeWidth, color, leaderIndex);
				}

				offsetX += offsetDelta;
				config.lines[idx] = line;
				startWithColor ++;
			}
		}

		return true;
	}

	public void draw(Canvas canvas) {
		drawFrame(canvas, SystemClock.elapsedRealtime());
	}
	
	public void drawFrame(Canvas canvas, long curTime) {
		if (needsRebuild) {
			if (!prepareLines())
				return;			
			needsRebuild = false;
			// Gives the first frame after a rebuild a nominal 16 ms step.
			lastFrameTime = curTime - 16;
		}
		
		// Capped at 32 ms so a stall does not make the lines jump.
		double timeDelta = Math.min(0.032, (curTime - lastFrameTime) / 1000.0);
		lastFrameTime = curTime;
		
		canvas.save();
		
		float halfW = viewWidth * 0.5f;
		float halfH = viewHeight * 0.5f;
		
		canvas.translate(halfW, halfH);
		canvas.rotate(config.rotation);
		// Rotates about the view centre, then centres a square whose side is the view diagonal.
		// That square covers the view at any rotation.
		canvas.translate(Math.round((contentWidth - viewWidth) * -0.5f - halfW),
				 Math.round((contentWidth - viewHeight) * -0.5f - halfH));
		
		float cpy = 0; // vertical position of the current line, dy accumulator

		int i = config.lineCount;
		while (i-- > 0) {
			WaveLine ln = config.lines[i];
			advanceLine(ln, timeDelta);

			// Lines past the content are still advanced, so follower links stay current.
			if (cpy > contentWidth)
				continue;

			// The first line reached only paints the background and sets the first row position.
			if (cpy == 0) {
				/* Fill the whole canvas with the first line color */
				canvas.drawColor(ln.color);
				cpy += ln.yOffset;
				continue;
			}

			float span = ln.spanLength;
			float ctrlDelta = span * 0.5f;

			float ctrlY = (float) Math.sin(ln.phase) * amplitude;
			float x = ln.startX;

			path.reset();
			path.moveTo(x, cpy);

			// Always emits at least one curve and stops after the first one ending past
			// contentWidth.
			for (;;) {
				float end = x + span;
				float ctl = x + ctrlDelta;				
				path.cubicTo(ctl, cpy - ctrlY, ctl, cpy + ctrlY, end, cpy);

				x = end;
				if (end > contentWidth)
					break;
			}
			
			/* Save current row position */
			cpy += ln.yOffset;

			if (ln.strokeWidth > 0) {
				/* Draw contour for next paint */
				paint.setStrokeWidth(ln.strokeWidth);
				paint.setStyle(Paint.Style.STROKE);
			} else {
				float fillEnd;
				// When the next line drawn is also filled, it covers everything below, so this
				// fill stops one wave height under the row.
				if (i > 0 && config.lines[i-1].strokeWidth == 0) {
					/* Need to fill only up to the preceding */
					fillEnd = amplitude * 2 + cpy;
				} else {
					fillEnd = contentWidth;
				}

				/* Prepare to fill shape for next paint*/
				path.lineTo(x, fillEnd);
				path.lineTo(0, fillEnd);
				paint.setStyle(Paint.Style.FILL);
			}

			paint.setColor(ln.color);
			canvas.drawPath(path, paint);
		}

		canvas.restore();
	}
	
	/**
	 * Set the scale value for line widths
	 * @param density View density, dp
	 */
	public void setDensity(float density) {
		this.density = density;
	}

	public void setSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		needsInit = true;
		needsRebuild = true;
	}

	public void setConfig(Theme config) {
		if (this.config != config) {
			this.config = config;
			needsRebuild = true;
		}
	}

}
