/*
 * Draws a scrollable map into a shared pixel buffer and layers an on-screen overlay on top:
 * crosshair, status glyphs, position marker and trail, a route arrow, a distance label and touch
 * buttons. init or reinit must run first, because they fetch the buffer, the Graphics, the text
 * renderer and the view sizes from the host. After that, render and repaintRegion have MapRenderer
 * draw the map layers into the buffer, host2.drawBuffer copies the buffer to the screen Graphics,
 * and the overlay is then painted straight onto that Graphics. Panning shifts the pixels already
 * in the buffer and redraws only the uncovered strips. Zooming rescales originX and originY
 * through the zoomLevels table so the same map point stays under the view centre. The distance
 * label and route arrow are drawn into small private buffers that are swapped into the text
 * renderer and host for the duration of the draw.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.belrera.Config;
import com.belrera.util.GeoUtil;

/**
 * Every draw method relies on originX, originY and zoomIndex: a raw coordinate c is projected as
 * ((c >> zoomLevels[zoomIndex][1]) * zoomLevels[zoomIndex][0]) / 65536, and originX or originY is
 * then subtracted to give a buffer pixel.
 */
public final class LocationMapView extends Panel {
	/**
	 * Supplies the account client, settings store, GPS state, track controller and the sceneLock
	 * and sceneBusy pair that several overlays read.
	 */
	private MainController app;

	private GameScreen host2;

	/**
	 * Holds the interaction state this view reads on every frame: map mode, highlight and pending
	 * object, target position, button positions and pressed flags.
	 */
	private MapScreen viewState;

	private TileCache resourceCache;

	private Graphics2 textPainter;

	private AdPlayer hudPainter;

	private MapRenderer mapRenderer;

	/**
	 * Taken from host2 in init and reinit; maxX and maxY are these sizes minus one, the last
	 * drawable pixel indices.
	 */
	public int viewWidth;

	public int viewHeight;

	/**
	 * Projected pixel coordinate of the buffer's top-left corner at the current zoom level.
	 * On-screen position is projected coordinate minus origin.
	 */
	public int originX;

	public int originY;

	/**
	 * Moved by the pan step shifted left 20 bits on every pan, alongside originX and originY. The
	 * zoom methods leave these fields unchanged.
	 */
	private long originXFine;

	private long originYFine;

	/**
	 * Size of one pan step in pixels. pan() overrides panStepX and panStepY for a single call and
	 * then resets both to 10.
	 */
	private int panStepX = 10;

	private int panStepY = 10;

	public int cursorX;

	public int cursorY;

	public int maxX;

	public int maxY;

	/**
	 * Recomputed on each zoom change as baseScale times the level's scale over 65536. At index 16
	 * (scale 65536) it is 512; at index 15 (69632) it is 544.
	 */
	public int scaleDenom = 64;

	private long baseScale = 512L;

	/**
	 * Ring of recorded positions used by drawTarget. The arrays are not allocated here and must
	 * hold at least 300 entries; trailCount never goes above 300.
	 */
	public int[] trailX;

	public int[] trailY;

	public int trailCount;

	/**
	 * Each row is {scale in 16.16 fixed point, right shift applied to raw coordinates, third
	 * value}. Larger indices use a larger shift or a smaller scale, so they show more map per
	 * pixel. Index 16 is {65536, 0}, which is a 1:1 projection. There are 131 rows.
	 */
	public final int[][] zoomLevels = {
		{ 131072, 0, 18 }, { 126976, 0, 18 }, { 122880, 0, 18 },
		{ 118784, 0, 18 }, { 114688, 0, 18 }, { 110592, 0, 18 },
		{ 106496, 0, 18 }, { 102400, 0, 18 }, { 98304, 0, 18 },
		{ 94208, 0, 18 }, { 90112, 0, 18 }, { 86016, 0, 18 },
		{ 81920, 0, 18 }, { 77824, 0, 18 }, { 73728, 0, 18 },
		{ 69632, 0, 18 }, { 65536, 0, 18 }, { 61440, 0, 18 },
		{ 57344, 0, 18 }, { 53248, 0, 18 }, { 49152, 0, 18 },
		{ 45056, 0, 18 }, { 40960, 0, 18 }, { 36864, 0, 18 },
		{ 32768, 0, 18 }, { 28672, 0, 18 }, { 110592, 2, 19 },
		{ 106496, 2, 19 }, { 102400, 2, 19 }, { 98304, 2, 19 },
		{ 94208, 2, 19 }, { 90112, 2, 19 }, { 86016, 2, 19 },
		{ 81920, 2, 19 }, { 77824, 2, 19 }, { 73728, 2, 19 },
		{ 69632, 2, 19 }, { 65536, 2, 19 }, { 61440, 2, 19 },
		{ 57344, 2, 19 }, { 53248, 2, 19 }, { 49152, 2, 19 },
		{ 45056, 2, 19 }, { 40960, 2, 19 }, { 36864, 2, 19 },
		{ 32768, 2, 19 }, { 28672, 2, 19 }, { 110592, 4, 20 },
		{ 106496, 4, 20 }, { 102400, 4, 20 }, { 98304, 4, 20 },
		{ 94208, 4, 20 }, { 90112, 4, 20 }, { 86016, 4, 20 },
		{ 81920, 4, 20 }, { 77824, 4, 20 }, { 73728, 4, 20 },
		{ 69632, 4, 20 }, { 65536, 4, 20 }, { 61440, 4, 20 },
		{ 57344, 4, 20 }, { 53248, 4, 20 }, { 49152, 4, 20 },
		{ 45056, 4, 20 }, { 40960, 4, 20 }, { 36864, 4, 20 },
		{ 32768, 4, 20 }, { 28672, 4, 20 }, { 110592, 6, 21 },
		{ 106496, 6, 21 }, { 102400, 6, 21 }, { 98304, 6, 21 },
		{ 94208, 6, 21 }, { 90112, 6, 21 }, { 86016, 6, 21 },
		{ 81920, 6, 21 }, { 77824, 6, 21 }, { 73728, 6, 21 },
		{ 69632, 6, 21 }, { 65536, 6, 21 }, { 61440, 6, 21 },
		{ 57344, 6, 21 }, { 53248, 6, 21 }, { 49152, 6, 21 },
		{ 45056, 6, 21 }, { 40960, 6, 21 }, { 36864, 6, 21 },
		{ 32768, 6, 21 }, { 28672, 6, 21 }, { 110592, 8, 22 },
		{ 106496, 8, 22 }, { 102400, 8, 22 }, { 98304, 8, 22 },
		{ 94208, 8, 22 }, { 90112, 8, 22 }, { 86016, 8, 22 },
		{ 81920, 8, 22 }, { 77824, 8, 22 }, { 73728, 8, 22 },
		{ 69632, 8, 22 }, { 65536, 8, 22 }, { 61440, 8, 22 },
		{ 57344, 8, 22 }, { 53248, 8, 22 }, { 49152, 8, 22 },
		{ 45056, 8, 22 }, { 40960, 8, 22 }, { 36864, 8, 22 },
		{ 32768, 8, 22 }, { 28672, 8, 22 }, {
			110592, 10, 22
		}, {
			106496, 10, 22
		}, {
			102400, 10, 22
		}, {
			98304, 10, 22
		}, {
			94208, 10, 22
		}, {
			90112, 10, 22
		}, {
			86016, 10, 22
		}, {
			81920, 10, 22
		}, {
			77824, 10, 22
		}, {
			73728, 10, 22
		}, {
			69632, 10, 22
		}, {
			65536, 10, 22
		}, {
			61440, 10, 22
		}, {
			57344, 10, 22
		}, {
			53248, 10, 22
		}, {
			49152, 10, 22
		}, {
			45056, 10, 22
		}, {
			40960, 10, 22
		}, {
			36864, 10, 22
		}, {
			32768, 10, 22
		}, {
			28672, 10, 22
		}
	};

	/**
	 * Index into zoomLevels for the level currently drawn. targetZoom is the level being previewed
	 * while viewState.mapMode is 1, and applyZoom copies it into zoomIndex.
	 */
	public int zoomIndex;

	public int targetZoom;

	/**
	 * 130 with the table as given. zoomOut stops advancing before zoomIndex + 1 reaches this
	 * value.
	 */
	private int maxZoomIndex = this.zoomLevels.length - 1;

	private Graphics graphics2;

	/**
	 * Offsets the crosshair and the zoom centre from the middle of the view. The zoom methods
	 * subtract them back out when they rebuild the origin.
	 */
	public int panOffsetX;

	public int panOffsetY;

	private Image posButtonOff;

	private Image zoomInOff;

	private Image zoomOutOff;

	public Image infoIcon;

	private boolean showScaleBar = true;

	private Image cursorImage;

	private boolean showZoomHint = true;

	private Image zoomImage;

	/**
	 * Raw, unprojected map coordinates recorded by saveTarget. drawRouteTarget projects them at
	 * whatever zoom is current.
	 */
	public int savedX;

	public int savedY;

	/**
	 * When true, render and repaint draw the route layer and the route arrow instead of the
	 * distance label or hint.
	 */
	public boolean routeActive;

	public boolean showDistanceLabel = false;

	/**
	 * Chosen only when showDistanceLabel is set and no route is active: 0 draws the GPS distance
	 * label, any other value draws the cursor hint.
	 */
	public int labelMode = 0;

	public long lastUpdate;

	public long timeoutMillis = 5000L;

	/**
	 * 0 draws no info box, 1 draws the compact box, and any larger value draws the wide box
	 * together with the info icon when that icon was loaded.
	 */
	public int infoMode;

	/**
	 * Inclusive rectangle of the info box, computed in init and reinit. boundInfo extends the
	 * bottom by one list row and is used for the wide box and for centring the icon.
	 */
	public int boundLeft;

	public int boundTop;

	public int boundRight;

	public int boundBottom;

	public int boundInfo;

	/**
	 * Drawn by the highlight methods. An empty array is replaced with "No name" at draw time,
	 * while null draws no name at all.
	 */
	public char[] locationName;

	public char[] locationText;

	public int locationTextLength;

	/**
	 * A 32 by 32 off-screen buffer (indices 0 to 31) that holds the route arrow before it is
	 * blitted to the screen.
	 */
	private int gridOriginX;

	private int gridOriginY;

	private int gridMaxX;

	private int gridMaxY;

	private int gridWidth;

	private int gridHeight;

	private int[] gridPixels;

	private int labelX;

	private int labelY;

	private int labelWidth;

	private int labelHeight;

	/**
	 * One pixel larger than labelWidth and labelHeight in each direction, so the right and bottom
	 * borders drawn at labelWidth and labelHeight stay inside the buffer.
	 */
	private int labelBufWidth;

	private int labelBufHeight;

	private int[] labelBuffer;

	private StringBuffer labelBuilder = new StringBuffer(20);

	private String labelPrefix = "Your location within ";

	private String labelSuffix = " meters";

	/**
	 * Sized in initLabel from the longest label text. drawDistanceLabel copies the built string
	 * into this array, so its content must never be longer than it.
	 */
	private char[] labelChars;

	/**
	 * The run of spaces leaves room for the small icon that drawDistanceHint draws hintOffset
	 * pixels into the box.
	 */
	private char[] cursorHint = "Tap     for cursor options".toCharArray();

	private int hintOffset = 30;

	private int hintWidth;

	private boolean hasPointerEvents;

	public boolean showOrder;

	private Image postImage;

	/**
	 * Keyed by Integer symbol id, separate from the resourceCache entries used by drawSymbolAt.
	 */
	private java.util.Hashtable largeSymbols = new java.util.Hashtable();

	public boolean showHeading;

	/**
	 * Only stores references and creates the MapRenderer; Graphics, renderer and sizes stay null
	 * or zero until init runs.
	 */
	public LocationMapView(MainController app, GameScreen host,
			MapScreen viewState, TileCache resourceCache) {
		super(host);
		this.host2 = host;
		this.app = app;
		this.viewState = viewState;
		this.resourceCache = resourceCache;
		this.mapRenderer = new MapRenderer(this, this.resourceCache, host,
				app);
	}

	/**
	 * Starts at index 16, which is scale 1.0 with no shift, at a fixed origin. It derives the
	 * info-box bounds from the header and font metrics, allocates the route grid and label
	 * buffers, and loads images. Which images are loaded depends on whether the host reports
	 * pointer events.
	 */
	public final void init() {
		int ai[] = this.host2.getPixelBuffer();
		this.graphics2 = this.host2.getBufferGraphics();
		this.textPainter = this.host2.getRenderer();
		this.viewWidth = this.host2.getViewWidth();
		this.viewHeight = this.host2.getViewHeight();
		this.cursorX = 0;
		this.cursorY = 0;
		this.maxX = this.host2.getViewWidth() - 1;
		this.maxY = this.host2.getViewHeight() - 1;
		this.originX = 1399166;
		this.originY = -7494032;
		this.zoomIndex = 16;
		this.hudPainter = this.app.getAdPlayer();
		this.mapRenderer.reset();
		// Left and right margins both use the header bottom value. boundBottom adds the font size,
		// the scroll offset and twice that margin, and boundInfo adds one list height below that.
		int i = this.host2.getHeaderBottom();
		this.boundLeft = i;
		this.boundTop = this.host2.getFontSize();
		this.boundRight = this.host2.getViewWidth() - 1 - i;
		this.boundBottom = this.boundTop
				+ this.host2.getScrollOffset()
				+ (i << 1);
		this.boundInfo = this.boundBottom
				+ this.host2.getListHeight()
				+ 0;
		this.gridOriginX = 0;
		this.gridOriginY = 0;
		this.gridMaxX = 31;
		this.gridMaxY = 31;
		this.gridWidth = this.gridMaxX + 1;
		this.gridHeight = this.gridMaxY + 1;
		this.gridPixels = new int[this.gridWidth * this.gridHeight];
		initLabel();
		this.hasPointerEvents = this.host2.hasPointerEvents();
		// An IOException stops loading at the failing image and is ignored, so that image and
		// every image after it stay null.
		try {
			this.cursorImage = Image.createImage("/res/circle.png");
			this.postImage = Image.createImage("/res/post.png");
			// Touch devices get button images and no zoom-hint image. The info icon is loaded only
			// when the view is also wider than 176 pixels.
			if (this.hasPointerEvents) {
				this.posButtonOff = Image
					.createImage("/res/pos-button-off.png");
				this.zoomInOff = Image.createImage("/res/zoom-in-off.png");
				this.zoomOutOff = Image.createImage("/res/zoom-out-off.png");
				this.showZoomHint = false;
			} else {
				this.zoomImage = Image.createImage("/res/zoom.png");
			}
			if (this.hasPointerEvents
				&& this.host2.getViewWidth() > 176) {
				this.infoIcon = Image.createImage("/res/info.png");
			}
		} catch (IOException ioexception) {
		}
	}

	/**
	 * Refreshes buffer, renderer, sizes and bounds after the host changes them. Zoom, origin and
	 * images are kept, and the left and right margins come from the header top value instead of
	 * the header bottom.
	 */
	public final void reinit() {
		int ai[] = this.host2.getPixelBuffer();
		this.graphics2 = this.host2.getBufferGraphics();
		this.textPainter = this.host2.getRenderer();
		this.viewWidth = this.host2.getViewWidth();
		this.viewHeight = this.host2.getViewHeight();
		this.cursorX = 0;
		this.cursorY = 0;
		this.maxX = this.host2.getViewWidth() - 1;
		this.maxY = this.host2.getViewHeight() - 1;
		this.mapRenderer.reset();
		this.boundLeft = this.host2.getHeaderTop();
		this.boundTop = this.host2.getFontSize();
		this.boundRight = this.host2.getViewWidth() - 1
				- this.host2.getHeaderTop();
		this.boundBottom = this.boundTop
				+ this.host2.getScrollOffset()
				+ (this.host2.getHeaderBottom() << 1);
		this.boundInfo = this.boundBottom
				+ this.host2.getListHeight()
				+ 0;
		initLabel();
	}

	/**
	 * Full redraw over the whole view from a newly delivered tile. The map layers go into the
	 * buffer first, then drawBuffer copies it to screen, then the overlay is painted on top, so
	 * the overlay is never overwritten by the copy.
	 */
	public final void render(TileData tile) {
		tile.loadState = 1;
		if (this.viewState.hasHighlight) {
			this.viewState.hideInfo();
		}
		tile.loadState = 3;
		this.mapRenderer.setTile(tile);
		this.mapRenderer.drawFrame(0, 0, this.maxX,
				this.maxY);
		// Overlay items, projects and the pending object are drawn only for zoom indices below 67.
		// Overlay items take precedence over projects when both are present.
		if (this.zoomIndex < 67) {
			if (this.resourceCache.overlayItems
					!= null) {
				this.mapRenderer.drawOverlayItems(0, 0, this.maxX,
						this.maxY);
			} else if (this.app.getSettingsStore().projects
					!= null) {
				this.mapRenderer.drawProjects(0, 0,
						this.maxX,
						this.maxY);
			}
			if (this.viewState.pendingObject != null) {
				this.mapRenderer
						.drawPendingObject(this.viewState.pendingObject);
			}
		}
		MapRenderer renderer = this.mapRenderer;
		renderer.drawMarkers();
		// The signed-in check is made once and reused for both the places layer and the header
		// image further down.
		boolean flag = this.app.getAccountClient().isSignedIn();
		if (flag) {
			drawPlaces();
		}
		if (this.infoMode > 0) {
			if (this.infoMode == 1) {
				drawHighlight();
			} else {
				drawHighlightWide();
			}
		}
		if (this.routeActive) {
			MapRenderer routeRenderer = this.mapRenderer;
			routeRenderer.drawRoute();
		}
		this.mapRenderer.drawFrame(0, 0, this.maxX,
				this.maxY);
		// Everything after this copy draws directly on graphics2 and so sits above the map pixels.
		this.host2.drawBuffer(0, 0, this.viewWidth,
				this.viewHeight);
		if (this.showScaleBar) {
			drawScaleBar();
		}
		if (this.showZoomHint) {
			drawZoomHint();
		}
		drawTarget();
		drawCrosshair();
		this.hudPainter.closeOrUpdate();
		this.hudPainter.animate();
		if (this.routeActive) {
			drawRouteTarget();
		} else if (this.showDistanceLabel) {
			if (this.labelMode == 0) {
				drawDistanceLabel();
			} else {
				drawDistanceHint();
			}
		}
		if (this.hasPointerEvents) {
			drawButtons();
		}
		if (this.showOrder) {
			drawOrder();
		}
		if (flag) {
			if (this.showHeading) {
				this.graphics2.drawImage(this.postImage, 60, 2, 0);
			}
		}
		// Cleared after each full frame.
		this.viewState.scrolling = false;
	}

	/**
	 * Repaints the whole view using the given repaintRegion type.
	 */
	public final void refresh(int i) {
		repaintRegion(i, 0, 0, this.maxX, this.maxY);
	}

	/**
	 * The coordinates are passed as corner points, left, top, right and bottom, as the pan methods
	 * show. Type 1 redraws the map layers for the region and then the full overlay. Type 3 copies
	 * the existing buffer and draws only the overlay. Type 4 redraws map layers with no copy and
	 * no overlay. Type 5 is type 4 plus the target marker but without the route. Any other type
	 * does nothing.
	 */
	public final void repaintRegion(int type, int px, int py, int pw, int ph) {
		boolean flag = this.app.getAccountClient().isSignedIn();
		switch (type) {
			case 1:
				if (this.viewState.mapMode == 2) {
					this.mapRenderer.drawMapRegion(px, py, pw, ph);
				}
				// The renderer clip is set around the region and widened by 32 pixels for the
				// overlay, marker and place layers. It is restored before highlight, route and
				// frame drawing.
				this.textPainter.setBounds(px, py, pw, ph);
				this.textPainter.expandClip(32);
				if (this.zoomIndex < 67) {
					if (this.resourceCache.overlayItems
							!= null) {
						this.mapRenderer.drawOverlayItems(px, py, pw, ph);
					} else if (this.app.getSettingsStore().projects
							!= null) {
						this.mapRenderer.drawProjects(px, py, pw, ph);
					}
					if (this.viewState.pendingObject != null) {
						this.mapRenderer
								.drawPendingObject(this.viewState.pendingObject);
					}
				}
				this.mapRenderer.drawMarkers();
				if (flag) {
					drawPlaces();
				}
				this.textPainter.restoreClip();
				if (this.infoMode > 0) {
					if (this.infoMode == 1) {
						drawHighlight();
					} else {
						drawHighlightWide();
					}
				}
				if (this.routeActive) {
					this.mapRenderer.drawRoute();
				}
				this.mapRenderer.drawFrame(0, 0, this.maxX,
						this.maxY);
				this.host2.drawBuffer(0, 0, this.viewWidth,
						this.viewHeight);
				if (this.showScaleBar) {
					drawScaleBar();
				}
				if (this.showZoomHint) {
					drawZoomHint();
				}
				drawTarget();
				drawCrosshair();
				this.hudPainter.closeOrUpdate();
				this.hudPainter.animate();
				if (this.routeActive) {
					drawRouteTarget();
				} else if (this.showDistanceLabel) {
					if (this.labelMode == 0) {
						drawDistanceLabel();
					} else {
						drawDistanceHint();
					}
				}
				if (this.hasPointerEvents) {
					drawButtons();
				}
				if (this.showOrder) {
					drawOrder();
				}
				if (flag) {
					if (this.showHeading) {
						this.graphics2.drawImage(this.postImage, 60, 2, 0);
					}
				}
				// The GPS indicator is drawn only while sceneBusy is set, and that flag is read
				// under sceneLock.
				synchronized (this.app.sceneLock) {
					if (this.app.sceneBusy) {
						drawGpsIndicator();
					}
				}
				// The icon sits against boundRight and is centred vertically between boundTop and
				// boundInfo. Its right margin equals half the vertical slack. Example: boundTop
				// 10, boundInfo 50 and a 20 by 20 icon give a margin of (40-20)>>1 = 10, so x is
				// boundRight-30 and y is 10+20-10 = 20.
				if (this.infoIcon != null & this.infoMode > 1) {
					this.graphics2.drawImage(
							this.infoIcon,
							this.boundRight
								- this.infoIcon.getWidth()
								- (this.boundInfo - this.boundTop
									- this.infoIcon.getHeight() >> 1),
							this.boundTop
								+ (this.boundInfo - this.boundTop >> 1)
								- (this.infoIcon.getHeight() >> 1),
							0);
				}
				break;

			case 3:
				this.host2.drawBuffer(0, 0, this.viewWidth,
						this.viewHeight);
				if (this.showScaleBar) {
					drawScaleBar();
				}
				if (this.showZoomHint) {
					drawZoomHint();
				}
				drawTarget();
				drawCrosshair();
				this.hudPainter.closeOrUpdate();
				this.hudPainter.animate();
				if (this.routeActive) {
					drawRouteTarget();
				} else if (this.showDistanceLabel) {
					if (this.labelMode == 0) {
						drawDistanceLabel();
					} else {
						drawDistanceHint();
					}
				}
				if (this.hasPointerEvents) {
					drawButtons();
				}
				if (this.showOrder) {
					drawOrder();
				}
				if (flag) {
					if (this.showHeading) {
						this.graphics2.drawImage(this.postImage, 60, 2, 0);
					}
				}
				synchronized (this.app.sceneLock) {
					if (this.app.sceneBusy) {
						drawGpsIndicator();
					}
				}
				if (this.infoIcon != null & this.infoMode > 1) {
					this.graphics2
							.drawImage(
								this.infoIcon,
								this.boundRight
									- this.infoIcon.getWidth()
									- (this.boundInfo - this.boundTop
										- this.infoIcon.getHeight() >> 1),
								this.boundTop
									+ (this.boundInfo - this.boundTop >> 1)
									- (this.infoIcon.getHeight() >> 1),
								0);
				}
				break;

			// Used by the diagonal pans for the first of their two strips, so the overlay is drawn
			// only once, by the type 1 call that follows.
			case 4:
				if (this.viewState.mapMode == 2) {
					this.mapRenderer.drawMapRegion(px, py, pw, ph);
				}
				this.textPainter.setBounds(px, py, pw, ph);
				this.textPainter.expandClip(32);
				if (this.zoomIndex < 67) {
					if (this.resourceCache.overlayItems
							!= null) {
						this.mapRenderer.drawOverlayItems(px, py, pw, ph);
					} else if (this.app.getSettingsStore().projects
							!= null) {
						this.mapRenderer.drawProjects(px, py, pw, ph);
					}
					if (this.viewState.pendingObject != null) {
						this.mapRenderer
								.drawPendingObject(this.viewState.pendingObject);
					}
				}
				this.mapRenderer.drawMarkers();
				if (flag) {
					drawPlaces();
				}
				this.textPainter.restoreClip();
				if (this.routeActive) {
					this.mapRenderer.drawRoute();
				}
				this.mapRenderer.drawFrame(0, 0, this.maxX,
						this.maxY);
				break;

			case 5:
				if (this.viewState.mapMode == 2) {
					this.mapRenderer.drawMapRegion(px, py, pw, ph);
				}
				this.textPainter.setBounds(px, py, pw, ph);
				this.textPainter.expandClip(32);
				if (this.zoomIndex < 67) {
					if (this.resourceCache.overlayItems
							!= null) {
						this.mapRenderer.drawOverlayItems(px, py, pw, ph);
					} else if (this.app.getSettingsStore().projects
							!= null) {
						this.mapRenderer.drawProjects(px, py, pw, ph);
					}
					if (this.viewState.pendingObject != null) {
						this.mapRenderer
								.drawPendingObject(this.viewState.pendingObject);
					}
				}
				this.mapRenderer.drawMarkers();
				if (flag) {
					drawPlaces();
				}
				drawTarget();
				this.textPainter.restoreClip();
				this.mapRenderer.drawFrame(0, 0, this.maxX,
						this.maxY);
				break;
		}
	}

	/**
	 * The centre is the middle of the view plus panOffsetX and panOffsetY. Each of the four arms
	 * runs from 4 to 11 pixels out: a black outline one pixel either side of a white core line
	 * from 5 to 10 pixels out, around a 3 by 3 black centre with a white middle pixel.
	 */
	private void drawCrosshair() {
		int i = (this.host2.getViewWidth() >> 1)
			+ this.panOffsetX;
		int j = (this.host2.getViewHeight() >> 1)
			+ this.panOffsetY;
		this.graphics2.setColor(0, 0, 0);
		this.graphics2.drawLine(i - 10, j - 1, i - 5, j - 1);
		this.graphics2.drawLine(i - 11, j, i - 11, j);
		this.graphics2.drawLine(i - 4, j, i - 4, j);
		this.graphics2.drawLine(i - 10, j + 1, i - 5, j + 1);
		this.graphics2.drawLine(i + 5, j - 1, i + 10, j - 1);
		this.graphics2.drawLine(i + 11, j, i + 11, j);
		this.graphics2.drawLine(i + 4, j, i + 4, j);
		this.graphics2.drawLine(i + 5, j + 1, i + 10, j + 1);
		this.graphics2.drawLine(i - 1, j - 10, i - 1, j - 5);
		this.graphics2.drawLine(i, j - 11, i, j - 11);
		this.graphics2.drawLine(i, j - 4, i, j - 4);
		this.graphics2.drawLine(i + 1, j - 10, i + 1, j - 5);
		this.graphics2.drawLine(i - 1, j + 5, i - 1, j + 10);
		this.graphics2.drawLine(i, j + 11, i, j + 11);
		this.graphics2.drawLine(i, j + 4, i, j + 4);
		this.graphics2.drawLine(i + 1, j + 10, i + 1, j + 5);
		this.graphics2.fillRect(i - 1, j - 1, 3, 3);
		this.graphics2.setColor(255, 255, 255);
		this.graphics2.drawLine(i, j, i, j);
		this.graphics2.drawLine(i - 10, j, i - 5, j);
		this.graphics2.drawLine(i + 5, j, i + 10, j);
		this.graphics2.drawLine(i, j - 10, i, j - 5);
		this.graphics2.drawLine(i, j + 5, i, j + 10);
	}

	/**
	 * Passes the current level's shift and scale so the renderer can project each place. Sessions
	 * with extra equal to 0 are drawn by name with style 67, and the header with 66. Others get
	 * the level icon from Config.levelIcons[level]. Null entries in the sessions array are
	 * skipped.
	 */
	private void drawPlaces() {
		SettingsStore settings = this.app.getSettingsStore();
		long l = this.zoomLevels[this.zoomIndex][0];
		long l1 = this.zoomLevels[this.zoomIndex][1];
		SessionInfo sessions[] = settings.sessions;
		int i = sessions.length;
		for (int j = 0; j < i; j++) {
			SessionInfo session;
			if ((session = sessions[j]) != null) {
				if (session.extra == 0) {
					char name[] = session.name;
					this.mapRenderer
							.drawNamedPlace(session.start,
									session.end, 67, l1,
									l, name);
				} else {
					this.mapRenderer
							.drawPlaceIcon(session.start,
									session.end,
									Config.levelIcons[session.level],
									l1, l);
				}
			}
		}
		SessionInfo header;
		if ((header = settings.header)
			!= null) {
			if (header.extra == 0) {
				char name[] = header.name;
				this.mapRenderer.drawNamedPlace(header.start,
							header.end, 66, l1, l, name);
			} else {
				this.mapRenderer
							.drawPlaceIcon(header.start,
									header.end,
									Config.levelIcons[header.level],
									l1, l);
			}
		}
	}

	/**
	 * The sign of each argument picks one of the eight directional pans, and its magnitude becomes
	 * the step. Example: pan(-5, 12) sets panStepX to 5 and panStepY to 12 and calls panLeftDown.
	 * pan(0, 0) moves nothing but still flushes.
	 */
	public final void pan(int i, int j) {
		if (i > 0) {
			if (j > 0) {
				this.panStepX = i;
				this.panStepY = j;
				panRightDown();
			} else if (j < 0) {
				this.panStepX = i;
				this.panStepY = -j;
				panRightUp();
			} else {
				this.panStepX = i;
				panRight();
			}
		} else if (i < 0) {
			if (j > 0) {
				this.panStepX = -i;
				this.panStepY = j;
				panLeftDown();
			} else if (j < 0) {
				this.panStepX = -i;
				this.panStepY = -j;
				panLeftUp();
			} else {
				this.panStepX = -i;
				panLeft();
			}
		} else if (j > 0) {
			this.panStepY = j;
			panDown();
		} else if (j < 0) {
			this.panStepY = -j;
			panUp();
		}
		// Restores the default 10-pixel steps so keyboard pans that call the direction methods
		// directly are not affected by this call's distances.
		this.panStepY = this.panStepX = 10;
		this.host2.flushRegion(2);
	}

	/**
	 * Each pan first checks resourceCache.ready. If new data has arrived, it clears the flag and
	 * does a full render of currentData before shifting, so the shifted pixels come from the new
	 * data.
	 */
	public final void panLeft() {
		if (this.resourceCache.ready) {
			this.resourceCache.ready = false;
			render(this.resourceCache.currentData);
		}
		this.originX -= this.panStepX;
		this.originXFine -= this.panStepX << 20;
		int i = this.host2.getBufferWidth();
		int j = this.host2.getViewWidth();
		int ai[] = this.host2.getPixelBuffer();
		int l = this.host2.getViewHeight() * i;
		int k = j - this.panStepX;
		// Shift the buffer right; the uncovered left strip is redrawn.
		for (int i1 = 0; i1 < l; i1 += i) {
			System.arraycopy(ai, i1, ai, this.panStepX + i1, k);
		}

		// Only the newly exposed left strip, columns 0 to panStepX-1, is redrawn. Type 1 also
		// repaints the overlay.
		repaintRegion(1, 0, 0, this.panStepX - 1,
				this.maxY);
	}

	/**
	 * Each row is moved panStepX pixels left in place; System.arraycopy handles the overlapping
	 * ranges. Afterwards the right strip from viewWidth-panStepX to maxX is redrawn.
	 */
	public final void panRight() {
		if (this.resourceCache.ready) {
			this.resourceCache.ready = false;
			render(this.resourceCache.currentData);
		}
		this.originX += this.panStepX;
		this.originXFine += this.panStepX << 20;
		int i = this.host2.getBufferWidth();
		int j = this.host2.getViewWidth();
		int ai[] = this.host2.getPixelBuffer();
		int k = this.panStepX + i
			* this.host2.getViewHeight();
		int l = j - this.panStepX;
		for (int i1 = this.panStepX; i1 < k; i1 += i) {
			System.arraycopy(ai, i1, ai, i1 - this.panStepX, l);
		}

		repaintRegion(1, j - this.panStepX, 0,
				this.maxX, this.maxY);
	}

	/**
	 * Rows move down by panStepY. The loop runs from the bottom source row up to row 0 so that no
	 * source row is overwritten before it has been copied. Example: viewHeight 200 and step 10
	 * copy rows 189 down to 0 into rows 199 down to 10.
	 */
	public final void panUp() {
		if (this.resourceCache.ready) {
			this.resourceCache.ready = false;
			render(this.resourceCache.currentData);
		}
		this.originY -= this.panStepY;
		this.originYFine -= this.panStepY << 20;
		int i = this.host2.getBufferWidth();
		int j = this.host2.getViewWidth();
		int ai[] = this.host2.getPixelBuffer();
		int k = -i;
		int l = this.host2.getViewHeight()
			- this.panStepY - 1;
		l *= i;
		int i1 = this.panStepY * i;
		for (int j1 = l; j1 > k; j1 -= i) {
			System.arraycopy(ai, j1, ai, j1 + i1, j);
		}

		// Rows 0 to panStepY-1 are now stale and are redrawn.
		repaintRegion(1, 0, 0, this.maxX,
				this.panStepY - 1);
	}

	/**
	 * Rows move up by panStepY, walking from top to bottom, the safe order for an upward move. The
	 * bottom panStepY rows are then redrawn.
	 */
	public final void panDown() {
		if (this.resourceCache.ready) {
			this.resourceCache.ready = false;
			render(this.resourceCache.currentData);
		}
		this.originY += this.panStepY;
		this.originYFine += this.panStepY << 20;
		int i = this.host2.getBufferWidth();
		int j = this.host2.getViewWidth();
		int ai[] = this.host2.getPixelBuffer();
		int k = this.host2.getViewHeight() * i;
		int l = this.panStepY * i;
		for (int i1 = l; i1 < k; i1 += i) {
			System.arraycopy(ai, i1, ai, i1 - l, j);
		}

		repaintRegion(1, 0,
				this.host2.getViewHeight()
					- this.panStepY, this.maxX,
				this.maxY);
	}

	/**
	 * Combines the down and right shifts in one pass, moving each row by panStepY rows plus
	 * panStepX pixels, bottom row first. The top strip is redrawn with type 4 and the left strip
	 * below it with type 1, which avoids redrawing the corner twice and draws the overlay once.
	 */
	public final void panLeftUp() {
		if (this.resourceCache.ready) {
			this.resourceCache.ready = false;
			render(this.resourceCache.currentData);
		}
		this.originX -= this.panStepX;
		this.originY -= this.panStepY;
		this.originXFine -= this.panStepX << 20;
		this.originYFine -= this.panStepY << 20;
		int i = this.host2.getBufferWidth();
		int j = this.host2.getViewWidth();
		int k = -i;
		int l = this.viewHeight
			- this.panStepY
			- 1;
		int i1 = j - this.panStepX;
		int j1 = this.panStepY * i;
		int ai[] = this.host2.getPixelBuffer();
		l *= i;
		for (int k1 = l; k1 > k; k1 -= i) {
			System.arraycopy(ai, k1, ai, k1 + j1 + this.panStepX, i1);
		}

		repaintRegion(4, 0, 0, this.maxX,
				this.panStepY - 1);
		repaintRegion(1, 0, this.panStepY,
				this.panStepX - 1, this.maxY);
	}

	/**
	 * Moves rows up by panStepY and right by panStepX, walking top to bottom. It redraws the
	 * bottom strip, then the left columns above that strip.
	 */
	public final void panLeftDown() {
		if (this.resourceCache.ready) {
			this.resourceCache.ready = false;
			render(this.resourceCache.currentData);
		}
		this.originX -= this.panStepX;
		this.originY += this.panStepY;
		this.originXFine -= this.panStepX << 20;
		this.originYFine += this.panStepY << 20;
		int i = this.host2.getBufferWidth();
		int j = this.viewHeight;
		int ai[] = this.host2.getPixelBuffer();
		int k = this.panStepY * i;
		int l = j * i;
		int i1 = this.host2.getViewWidth() - this.panStepX;
		for (int j1 = k; j1 < l; j1 += i) {
			System.arraycopy(ai, j1, ai, j1 + this.panStepX - k, i1);
		}

		repaintRegion(4, 0, j - this.panStepY,
				this.maxX, this.maxY);
		repaintRegion(1, 0, 0, this.panStepX - 1,
				j - this.panStepY - 1);
	}

	/**
	 * Moves rows down and left, walking from the last source row upward. Each source row starts
	 * panStepX pixels in. It redraws the top strip, then the right columns below it.
	 */
	public final void panRightUp() {
		if (this.resourceCache.ready) {
			this.resourceCache.ready = false;
			render(this.resourceCache.currentData);
		}
		this.originX += this.panStepX;
		this.originY -= this.panStepY;
		this.originXFine += this.panStepX << 20;
		this.originYFine -= this.panStepY << 20;
		int i = this.host2.getBufferWidth();
		int j = this.host2.getViewWidth();
		int k = -(j - this.panStepX);
		int l = this.viewHeight
			- this.panStepY
			- 1;
		int i1 = j - this.panStepX;
		int j1 = this.panStepY * i;
		int ai[] = this.host2.getPixelBuffer();
		int k1 = this.panStepX + l * i;
		for (; k1 > k; k1 -= i) {
			System.arraycopy(ai, k1, ai, k1 + j1 - this.panStepX, i1);
		}

		repaintRegion(4, 0, 0, this.maxX,
				this.panStepY - 1);
		repaintRegion(1, j - this.panStepX, this.panStepY,
				this.maxX, this.maxY);
	}

	/**
	 * Moves rows up and left, walking top to bottom. It redraws the bottom strip, then the right
	 * columns above it.
	 */
	public final void panRightDown() {
		if (this.resourceCache.ready) {
			this.resourceCache.ready = false;
			render(this.resourceCache.currentData);
		}
		this.originX += this.panStepX;
		this.originY += this.panStepY;
		this.originXFine += this.panStepX << 20;
		this.originYFine += this.panStepY << 20;
		int i = this.host2.getBufferWidth();
		int j = this.host2.getViewWidth();
		int k = this.panStepX + this.viewHeight
			* i;
		int l = this.panStepY * i;
		int i1 = j - this.panStepX;
		int ai[] = this.host2.getPixelBuffer();
		for (int j1 = this.panStepX + l; j1 < k; j1 += i) {
			System.arraycopy(ai, j1, ai, j1 - l - this.panStepX, i1);
		}

		repaintRegion(4, 0,
				this.viewHeight
					- this.panStepY, this.maxX,
				this.maxY);
		repaintRegion(1, j - this.panStepX, 0, this.maxX,
				this.viewHeight
				- this.panStepY - 1);
	}

	/**
	 * In mapMode 1 this only previews: targetZoom moves by one and a grey and black frame is drawn
	 * around the part of the view the new level would cover, and applyZoom does the real change
	 * later. Otherwise zoomIndex drops by i and the origin is rebuilt so the point under the
	 * crosshair stays put.
	 */
	public final void zoomIn(int i) {
		if (this.viewState.mapMode == 1) {
			if (this.targetZoom < this.maxZoomIndex) {
				this.targetZoom++;
				this.host2.drawBuffer(0, 0, this.viewWidth - 1,
						this.viewHeight - 1);
			} else {
				return;
			}
			// The preview box is the view size shifted right by the level difference, centred in
			// the view. Example: a 240 by 320 view one level away gives a 120 by 160 box at (60,
			// 80).
			if (this.targetZoom != this.zoomIndex) {
				int k = this.targetZoom - this.zoomIndex;
				int l = this.viewWidth >> k;
				int i1 = this.viewHeight >> k;
				int l1 = (this.viewWidth >> 1) - (l >> 1);
				int i2 = (this.viewHeight >> 1) - (i1 >> 1);
				this.graphics2.setColor(200, 200, 200);
				this.graphics2.drawRect(l1 - 2, i2 - 2, l + 4, i1 + 4);
				this.graphics2.drawRect(l1, i2, l, i1);
				this.graphics2.setColor(0, 0, 0);
				this.graphics2.drawRect(l1 - 1, i2 - 1, l + 2, i1 + 2);
			}
			this.host2.flushRegion(1);
		} else {
			// If stepping by i would go below index 0, the step shrinks to 1. When the current
			// index is already 0 the view is only repainted.
			int j = this.zoomIndex - i;
			if (j < 0) {
				if (this.zoomIndex - 1 < 0) {
					repaintRegion(1, 0, 0, this.maxX, this.maxY);
					this.host2.flushRegion(2);
					return;
				}
				i = 1;
			}
			// Pending points are flushed and any outstanding request is aborted before the level
			// changes.
			this.viewState.flushPoints();
			this.app.abortRequest();
			j = this.zoomIndex;
			this.zoomIndex -= i;
			long l2 = this.zoomLevels[this.zoomIndex][0];
			this.textPainter.scaleX = l2;
			this.textPainter.scaleY = l2;
			// Rescale the point under the crosshair from the old level to the new one.
			long l3 = (long) (this.originX + (this.host2.getViewWidth() >> 1) + this.panOffsetX) << 24;
			long l4 = (long) (this.originY + (this.host2.getViewHeight() >> 1) + this.panOffsetY) << 24;
			// Undoes the old scale with rounding: shifting left 24, dividing by scale>>8 and then
			// shifting right 8, adding 128 and shifting right 8 again yields c*65536/scale. The
			// old shift is then reapplied to get the raw coordinate, and the new level's shift and
			// scale are applied. Example: c = 1000 moving from index 16 to 15 gives raw 1000, then
			// (1000*69632+32768)>>16 = 1063.
			l3 = (((l3 / (this.zoomLevels[j][0] >> 8)) >> 8) + 128L)
				>> 8;
			l4 = (((l4 / (this.zoomLevels[j][0] >> 8)) >> 8) + 128L)
				>> 8;
			if (this.zoomLevels[j][1] > 0) {
				l3 <<= this.zoomLevels[j][1];
				l4 <<= this.zoomLevels[j][1];
			}
			if (this.zoomLevels[this.zoomIndex][1] > 0) {
				l3 >>= this.zoomLevels[this.zoomIndex][1];
				l4 >>= this.zoomLevels[this.zoomIndex][1];
			}
			this.scaleDenom = (int)((baseScale << 16) * l2 >> 16) >> 16;
			l3 = ((l3 << 16) * l2 >> 16) + 32768L;
			l4 = ((l4 << 16) * l2 >> 16) + 32768L;
			l3 >>= 16;
			l4 >>= 16;
			this.originX = (int)l3;
			this.originY = (int)l4;
			// Turns the projected centre back into a top-left origin by removing half the view and
			// the pan offset.
			this.originX -= this.viewWidth >> 1;
			this.originX -= this.panOffsetX;
			this.originY -= this.viewHeight >> 1;
			this.originY -= this.panOffsetY;
			repaintRegion(1, 0, 0, this.maxX, this.maxY);
			this.host2.flushRegion(2);
		}
	}

	/**
	 * Mirrors zoomIn with the index rising. In mapMode 1 it previews with targetZoom-1. Otherwise
	 * a step that would reach maxZoomIndex shrinks to 1, and the index is only advanced while
	 * zoomIndex + 1 stays below maxZoomIndex.
	 */
	public final void zoomOut(int i) {
		if (this.viewState.mapMode == 1) {
			if (this.targetZoom > 0) {
				this.targetZoom--;
				this.host2.drawBuffer(0, 0, this.viewWidth - 1,
						this.viewHeight - 1);
			} else {
				return;
			}
			if (this.targetZoom != this.zoomIndex) {
				int k = this.zoomIndex - this.targetZoom;
				int l = this.viewWidth >> k;
				int i1 = this.viewHeight >> k;
				int l1 = (this.viewWidth >> 1) - (l >> 1);
				int i2 = (this.viewHeight >> 1) - (i1 >> 1);
				this.graphics2.setColor(200, 200, 200);
				this.graphics2.drawRect(l1 - 2, i2 - 2, l + 4, i1 + 4);
				this.graphics2.drawRect(l1, i2, l, i1);
				this.graphics2.setColor(0, 0, 0);
				this.graphics2.drawRect(l1 - 1, i2 - 1, l + 2, i1 + 2);
			}
			this.host2.flushRegion(1);
		} else {
			int j = this.zoomIndex + i;
			if (j >= this.maxZoomIndex) {
				if (this.zoomIndex + 1 >= this.maxZoomIndex) {
					repaintRegion(1, 0, 0, this.maxX, this.maxY);
					this.host2.flushRegion(2);
					return;
				}
				i = 1;
			}
			this.viewState.flushPoints();
			this.app.abortRequest();
			j = this.zoomIndex;
			this.zoomIndex += i;
			long l2 = this.zoomLevels[this.zoomIndex][0];
			this.textPainter.scaleX = l2;
			this.textPainter.scaleY = l2;
			long l3 = (long) (this.originX + (this.host2.getViewWidth() >> 1) + this.panOffsetX) << 24;
			long l4 = (long) (this.originY + (this.host2.getViewHeight() >> 1) + this.panOffsetY) << 24;
			l3 = (((l3 / (this.zoomLevels[j][0] >> 8)) >> 8) + 128L)
				>> 8;
			l4 = (((l4 / (this.zoomLevels[j][0] >> 8)) >> 8) + 128L)
				>> 8;
			if (this.zoomLevels[j][1] > 0) {
				l3 <<= this.zoomLevels[j][1];
				l4 <<= this.zoomLevels[j][1];
			}
			if (this.zoomLevels[this.zoomIndex][1] > 0) {
				l3 >>= this.zoomLevels[this.zoomIndex][1];
				l4 >>= this.zoomLevels[this.zoomIndex][1];
			}
			this.scaleDenom = (int)((baseScale << 16) * l2 >> 16) >> 16;
			l3 = ((l3 << 16) * l2 >> 16) + 32768L;
			l4 = ((l4 << 16) * l2 >> 16) + 32768L;
			l3 >>= 16;
			l4 >>= 16;
			this.originX = (int)l3;
			this.originY = (int)l4;
			this.originX -= this.viewWidth >> 1;
			this.originX -= this.panOffsetX;
			this.originY -= this.viewHeight >> 1;
			this.originY -= this.panOffsetY;
			repaintRegion(1, 0, 0, this.maxX, this.maxY);
			this.host2.flushRegion(2);
		}
	}

	/**
	 * Commits a preview. When targetZoom equals zoomIndex it returns at once. Otherwise zoomIndex
	 * takes targetZoom, and the origin is scaled about the view centre by a power of two per level
	 * of difference. Example: width 240, originX 100, target one above the current index:
	 * (100+120)<<1 - 120 = 320.
	 */
	public final void applyZoom() {
		int i;
		boolean zoomingIn;
		if (this.targetZoom > this.zoomIndex) {
			i = this.targetZoom - this.zoomIndex;
			zoomingIn = true;
			this.zoomIndex = this.targetZoom;
		} else {
			if (this.targetZoom >= this.zoomIndex) {
				return;
			}
			i = this.zoomIndex - this.targetZoom;
			zoomingIn = false;
			this.zoomIndex = this.targetZoom;
		}
		this.viewState.flushPoints();
		this.host2.drawBuffer(0, 0, this.viewWidth - 1, this.viewHeight - 1);
		this.host2.flushRegion(1);
		if (zoomingIn) {
			this.originX += this.viewWidth >> 1;
			this.originX <<= i;
			this.originX -= this.viewWidth >> 1;
			this.originY += this.viewHeight >> 1;
			this.originY <<= i;
			this.originY -= this.viewHeight >> 1;
		} else {
			this.originX += this.viewWidth >> 1;
			this.originX >>= i;
			this.originX -= this.viewWidth >> 1;
			this.originY += this.viewHeight >> 1;
			this.originY >>= i;
			this.originY -= this.viewHeight >> 1;
		}
		repaintRegion(1, 0, 0, this.maxX, this.maxY);
		this.host2.flushRegion(1);
	}

	/**
	 * Draws the small status glyphs at x 25 in two sizes, depending on scroll offset. The coloured
	 * bar is red unless the reported value is 1 or 2, including when GPS is not supported
	 * (value 0).
	 */
	public final void drawScaleBar() {
		int i = this.host2.getHeaderBottom();
		this.graphics2.setColor(0, 0, 0);
		// Scroll offsets above 9 select the larger glyph set, with a 2-pixel status bar 28 pixels
		// wide. Smaller offsets draw 1-pixel glyphs with a single-line bar 14 pixels wide.
		if (this.host2.getScrollOffset() > 9) {
			this.graphics2.fillRect(25, i, 8, 2);
			this.graphics2.fillRect(25, i + 2, 2, 8);
			this.graphics2.fillRect(27, i + 8, 6, 2);
			this.graphics2.fillRect(31, i + 6, 2, 2);
			this.graphics2.fillRect(29, i + 4, 4, 2);
			this.graphics2.fillRect(35, i, 2, 10);
			this.graphics2.fillRect(37, i, 6, 2);
			this.graphics2.fillRect(41, i + 2, 2, 2);
			this.graphics2.fillRect(37, i + 4, 6, 2);
			this.graphics2.fillRect(45, i, 8, 2);
			this.graphics2.fillRect(45, i + 2, 2, 2);
			this.graphics2.fillRect(45, i + 4, 8, 2);
			this.graphics2.fillRect(51, i + 6, 2, 2);
			this.graphics2.fillRect(45, i + 8, 8, 2);
			int j = 0;
			if (Clock.isGpsSupported()) {
				j = this.app.getGpsState();
			}
			// Status bar: yellow for 1, green for 2, red otherwise.
			if (j == 1) {
				this.graphics2.setColor(16776960);
				this.graphics2.fillRect(25, i + 12, 28, 2);
				this.graphics2.setColor(16777096);
				this.graphics2.drawLine(25, i + 12 - 1, 52, i + 12 - 1);
				this.graphics2.drawLine(25, i + 12, 25, i + 12 + 2);
				this.graphics2.setColor(13421568);
				this.graphics2.drawLine(25 + 1, i + 12 + 2, 52, i + 12 + 2);
				this.graphics2.drawLine(52, i + 12, 52, i + 12 + 1);
			} else if (j == 2) {
				this.graphics2.setColor(65280);
				this.graphics2.fillRect(25, i + 12, 28, 2);
				this.graphics2.setColor(8978312);
				this.graphics2.drawLine(25, i + 12 - 1, 52, i + 12 - 1);
				this.graphics2.drawLine(25, i + 12, 25, i + 12 + 2);
				this.graphics2.setColor(52224);
				this.graphics2.drawLine(25 + 1, i + 12 + 2, 52, i + 12 + 2);
				this.graphics2.drawLine(52, i + 12, 52, i + 12 + 1);
			} else {
				this.graphics2.setColor(16711680);
				this.graphics2.fillRect(25, i + 12, 28, 2);
				this.graphics2.setColor(16746632);
				this.graphics2.drawLine(25, i + 12 - 1, 52, i + 12 - 1);
				this.graphics2.drawLine(25, i + 12, 25, i + 12 + 2);
				this.graphics2.setColor(13369344);
				this.graphics2.drawLine(25 + 1, i + 12 + 2, 52, i + 12 + 2);
				this.graphics2.drawLine(52, i + 12, 52, i + 12 + 1);
			}
		} else {
			// Same three glyphs and the same colour choice as above, at half size.
			this.graphics2.fillRect(25, i, 4, 1);
			this.graphics2.fillRect(25, i + 1, 1, 4);
			this.graphics2.fillRect(26, i + 4, 3, 1);
			this.graphics2.fillRect(28, i + 3, 1, 1);
			this.graphics2.fillRect(27, i + 2, 2, 1);
			this.graphics2.fillRect(30, i, 4, 1);
			this.graphics2.fillRect(30, i + 1, 1, 4);
			this.graphics2.fillRect(33, i + 1, 1, 1);
			this.graphics2.fillRect(31, i + 2, 3, 1);
			this.graphics2.fillRect(35, i, 4, 1);
			this.graphics2.fillRect(35, i + 1, 1, 1);
			this.graphics2.fillRect(35, i + 2, 4, 1);
			this.graphics2.fillRect(38, i + 3, 1, 1);
			this.graphics2.fillRect(35, i + 4, 4, 1);
			int k = 0;
			if (Clock.isGpsSupported()) {
				k = this.app.getGpsState();
			}
			if (k == 1) {
				this.graphics2.setColor(16776960);
				this.graphics2.drawLine(25, i + 6, 38, i + 6);
				this.graphics2.setColor(16777096);
				this.graphics2.drawLine(25, i + 6 - 1, 38, i + 6 - 1);
				this.graphics2.drawLine(25, i + 6, 25, i + 6 + 1);
				this.graphics2.setColor(13421568);
				this.graphics2.drawLine(25 + 1, i + 6 + 1, 38 - 1, i + 6 + 1);
				this.graphics2.drawLine(38, i + 6, 38, i + 6 + 1);
			} else if (k == 2) {
				this.graphics2.setColor(65280);
				this.graphics2.drawLine(25, i + 6, 38, i + 6);
				this.graphics2.setColor(8978312);
				this.graphics2.drawLine(25, i + 6 - 1, 38, i + 6 - 1);
				this.graphics2.drawLine(25, i + 6, 25, i + 6 + 1);
				this.graphics2.setColor(52224);
				this.graphics2.drawLine(25 + 1, i + 6 + 1, 38 - 1, i + 6 + 1);
				this.graphics2.drawLine(38, i + 6, 38, i + 6 + 1);
			} else {
				this.graphics2.setColor(16711680);
				this.graphics2.drawLine(25, i + 6, 38, i + 6);
				this.graphics2.setColor(16746632);
				this.graphics2.drawLine(25, i + 6 - 1, 38, i + 6 - 1);
				this.graphics2.drawLine(25, i + 6, 25, i + 6 + 1);
				this.graphics2.setColor(13369344);
				this.graphics2.drawLine(25 + 1, i + 6 + 1, 38 - 1, i + 6 + 1);
				this.graphics2.drawLine(38, i + 6, 38, i + 6 + 1);
			}
		}
	}

	/**
	 * Anchored 86 pixels from the right edge and 18 from the bottom.
	 */
	private void drawZoomHint() {
		int i = this.host2.getViewWidth() - 86;
		int j = this.host2.getViewHeight() - 18;
		this.graphics2.drawImage(this.zoomImage, i, j, 0);
	}

	/**
	 * Both getters return MapRenderer's own arrays.
	 */
	public final int[] getPixels() {
		return this.mapRenderer.pixels;
	}

	public final byte[] getPixelBytes() {
		return this.mapRenderer.pixelBytes;
	}

	/**
	 * Each channel is scaled on its own and masked back into place. Example: a channel value of
	 * 200 becomes 200*96/256 = 75. The name is drawn in white, and the renderer's previous text
	 * colour is restored afterwards.
	 */
	private void drawHighlight() {
		int ai[] = this.host2.getPixelBuffer();
		int i = this.host2.getBufferWidth();
		// Darken the info box to 96/256 of its brightness.
		for (int j = this.boundTop; j <= this.boundBottom; j++) {
			int k = j * i;
			for (int l = this.boundLeft; l <= this.boundRight; l++) {
				int i1 = l + k;
				ai[i1] = 0
					+ ((ai[i1] & 0xff0000) * 96 / 256 & 0xff0000)
					+ ((ai[i1] >> 8 & 0xff) * 96 / 256 << 8
						& 0xff00)
					+ ((ai[i1] & 0xff) * 96 / 256);
			}

		}

		int j1 = this.textPainter.textColor;
		this.textPainter.textColor = 0xffffff;
		if (this.locationName != null) {
			if (this.locationName.length == 0) {
				this.locationName = "No name".toCharArray();
			}
			this.textPainter
					.drawText(this.locationName, this.boundLeft
							+ this.host2.getHeaderTop(), this.boundTop
							+ this.host2.getHeaderBottom()
							+ this.textPainter.alphaLimit);
		}
		this.textPainter.textColor = j1;
	}

	/**
	 * Darkens one list height further than the compact box, to make room for a second text line.
	 */
	private void drawHighlightWide() {
		int ai[] = this.host2.getPixelBuffer();
		int i = this.host2.getBufferWidth();
		int j = this.boundBottom + this.host2.getListHeight();
		for (int k = this.boundTop; k <= j; k++) {
			int j1 = k * i;
			for (int l = this.boundLeft; l <= this.boundRight; l++) {
				int k1 = l + j1;
				ai[k1] = 0
					+ ((ai[k1] & 0xff0000) * 96 / 256 & 0xff0000)
					+ ((ai[k1] >> 8 & 0xff) * 96 / 256 << 8
						& 0xff00)
					+ ((ai[k1] & 0xff) * 96 / 256);
			}

		}

		int l1 = this.textPainter.textColor;
		this.textPainter.textColor = 0xffffff;
		int i1 = this.host2.getHeaderTop();
		int j2 = 0;
		if (this.locationName != null) {
			// j2 keeps the icon width plus its right margin free, so wrapped text does not run
			// under the info icon.
			if (this.infoIcon != null) {
				j2 = this.infoIcon.getWidth()
					+ (this.boundInfo - this.boundTop
						- this.infoIcon.getHeight() >> 1);
			}
			if (this.locationName.length == 0) {
				this.locationName = "No name".toCharArray();
			}
			// Wraps to the box width less both header-top margins and the icon space, for a single
			// line. wrapText leaves a bound in yBuffer[0], and drawing runs from index 0 up to
			// that bound.
			this.textPainter
					.wrapText(
							this.locationName, this.boundRight
								- this.boundLeft
								- i1
								- i1
								- j2,
								1);
			Graphics2 painter = this.textPainter;
			char name[] = this.locationName;
			int k2 = this.textPainter.yBuffer[0];
			int l2 = this.boundLeft + i1;
			int j3 = this.boundTop + this.host2.getHeaderBottom()
				+ this.textPainter.alphaLimit;
			painter.drawText(name, 0, k2, l2, j3);
		}
		// Only the first locationTextLength characters are wrapped. They are drawn one list height
		// below the name line.
		if (this.locationTextLength > 0) {
			this.textPainter
					.wrapTextInRange(
							this.locationText,
							0,
							this.locationTextLength - 1,
							this.boundRight
								- this.boundLeft
								- i1
								- i1
								- j2,
							1,
							0);
			Graphics2 textPainter2 = this.textPainter;
			char text[] = this.locationText;
			int i3 = this.textPainter.yBuffer[0];
			int k3 = this.boundLeft + i1;
			int l3 = this.boundTop
				+ this.host2.getHeaderBottom()
				+ this.textPainter.alphaLimit
				+ this.host2.getListHeight();
			textPainter2
					.drawText(
							text, 0,
								i3,
								k3, l3);
		}
		this.textPainter.textColor = l1;
	}

	/**
	 * The renderer and host are pointed at the 32 by 32 grid, an arrow or dot is drawn there, and
	 * the grid is blitted near the bottom-right corner. The renderer's pixels, width and stride
	 * and the host's buffer and width are saved first and restored at the end, otherwise later
	 * drawing would land in the grid.
	 */
	private void drawRouteTarget() {
		int ai[] = this.textPainter.pixels;
		int i = this.textPainter.width;
		int j = this.textPainter.stride;
		this.textPainter.stride = this.gridWidth;
		this.textPainter.pixels = this.gridPixels;
		this.host2.setPixelBuffer(this.gridPixels);
		this.textPainter.width = this.gridWidth;
		this.host2.setViewWidth(this.gridWidth);
		Graphics2 graphics2 = this.textPainter;
		int k = 0x333333;
		graphics2.textColor = k;
		this.textPainter.fillRect(1, 1, this.gridMaxX - 1,
				this.gridMaxY - 1);
		graphics2 = this.textPainter;
		k = 0x666666;
		graphics2.fillColor = k;
		this.textPainter.drawHLine(0, this.gridMaxX, 0);
		this.textPainter.drawVLine(0, 0, this.gridMaxY);
		graphics2 = this.textPainter;
		k = 0;
		graphics2.fillColor = k;
		this.textPainter.drawHLine(1, this.gridMaxX - 1,
				this.gridMaxY);
		this.textPainter.drawVLine(this.gridMaxX, 1,
				this.gridMaxY - 1);
		// Projected position of the crosshair, using the saved renderer width as the view width.
		int l = this.originX + (i >> 1)
			+ this.panOffsetX;
		int i1 = this.originY
			+ (this.host2.getViewHeight()
				>> 1) + this.panOffsetY;
		// savedX and savedY are projected at the current zoom with truncation rather than
		// rounding. The offset from the crosshair is then shifted left 8, giving 24.8 fixed point.
		long l1 = (long) this.savedX << 16;
		long l2 = (long) this.savedY << 16;
		long l3 = this.zoomLevels[this.zoomIndex][0];
		if (this.zoomLevels[this.zoomIndex][1] > 0) {
			l1 >>= this.zoomLevels[this.zoomIndex][1];
			l2 >>= this.zoomLevels[this.zoomIndex][1];
		}
		l1 = (int)(((l1 * l3) >> 16) >> 16);
		l2 = (int)(((l2 * l3) >> 16) >> 16);
		long l4 = (l1 - l) << 8;
		long l5 = (l2 - i1) << 8;
		boolean flag = false;
		// 128000 is 500 pixels in 24.8 form. Beyond that in either axis the length is computed
		// with Math.sqrt in double precision instead of GeoUtil.sqrtFine.
		if (l4 < -128000L || l4 > 128000L || l5 < -128000L
			|| l5 > 128000L) {
			flag = true;
		}
		long l6 = 0L;
		if (!flag && (l4 != 0L || l5 != 0L)) {
			l6 = GeoUtil.sqrtFine((l4 * l4 >> 8) + (l5 * l5 >> 8));
		}
		if (flag) {
			l6 = (long)(Math.sqrt((l1 - l) * (l1 - l) + (l2 - i1) * (l2 - i1)) * 256D);
		}
		// Far enough away: draw an arrow pointing towards the saved target, else a dot.
		if (l6 > 2304L) {
			// l7 and l8 form the unit direction scaled by 256. The head lies 10 pixels from the
			// grid centre (4096 is 16 pixels in 8-bit fixed point) along the direction, and the
			// tail 6 pixels the other way. Example: a target due right gives l7 = 256, a head at x
			// 26 and a tail at x 10.
			long l7 = (l4 << 16) / l6 >> 8;
			long l8 = (l5 << 16) / l6 >> 8;
			int j1 = 4096 + (int)((l7 * 2560L) >> 8);
			int k1 = 4096 + (int)((l8 * 2560L) >> 8);
			int tailX = 4096 - (int)((l7 * 1536L) >> 8);
			int tailY = 4096 - (int)((l8 * 1536L) >> 8);
			this.textPainter.fillColor = 0xffffff;
			this.textPainter.setScale(131072);
			this.textPainter.drawLine(1048576L, 1048576L, j1 << 8, k1 << 8);
			this.textPainter.drawLine(65536L * 16L, 65536L * 16L, tailX << 8, tailY << 8);
			long l9;
			long l10;
			long l11;
			long l12;
			// Axis-aligned directions place the two barbs 4 pixels back from the head and 4 pixels
			// to either side, without a division. Example: due right gives barbs at (22, 12) and
			// (22, 20).
			if (l4 == 0L) {
				if (l5 > 0L) {
					l9 = (j1 - 1024) << 8;
					l10 = (k1 - 1024) << 8;
					l11 = (j1 + 1024) << 8;
					l12 = (k1 - 1024) << 8;
				} else {
					l9 = (j1 - 1024) << 8;
					l10 = (k1 + 1024) << 8;
					l11 = (j1 + 1024) << 8;
					l12 = (k1 + 1024) << 8;
				}
			} else if (l5 == 0L) {
				if (l4 > 0L) {
					l9 = (j1 - 1024) << 8;
					l10 = (k1 - 1024) << 8;
					l11 = (j1 - 1024) << 8;
					l12 = (k1 + 1024) << 8;
				} else {
					l9 = (j1 + 1024) << 8;
					l10 = (k1 - 1024) << 8;
					l11 = (j1 + 1024) << 8;
					l12 = (k1 + 1024) << 8;
				}
			} else {
				l4 <<= 8;
				l5 <<= 8;
				l7 <<= 8;
				l8 <<= 8;
				// The slope is taken over the larger component, dy/dx when its magnitude is at
				// most 1 and dx/dy otherwise, so the ratio stays in range. The perpendicular
				// offset is 4 pixels (262144) scaled by the reciprocal that GeoUtil.sqrt gives for
				// 1 plus the slope squared. Both barbs start 6 pixels along the direction from the
				// centre.
				if ((l5 << 32) / l4 >> 16 <= 65536L
					&& (l5 << 32) / l4 >> 16 >= -65536L) {
					long l13 = (l5 << 32) / l4 >> 16;
					long l18 = 262144L * (281474976710656L / GeoUtil.sqrt(0x10000L + ((l13 * l13) >> 16)) >> 16) >> 16;
					long l20 = (l13 * l18) >> 16;
					l9 = (int) (0x100000 + ((l7 * 0x60000L) >> 16) + l20);
					l10 = (int) (0x100000 + ((l8 * 0x60000L) >> 16) - l18);
					l11 = (int) (0x100000 + ((l7 * 0x60000L) >> 16) - l20);
					l12 = (int) (0x100000 + ((l8 * 0x60000L) >> 16) + l18);
				} else {
					long l14 = (l4 << 32) / l5 >> 16;
					long l15 = 262144L * (281474976710656L / GeoUtil.sqrt(0x10000L + ((l14 * l14) >> 16)) >> 16) >> 16;
					long l16 = (l14 * l15) >> 16;
					long l17 = (l7 * 0x60000L) >> 16;
					long l19 = (l8 * 0x60000L) >> 16;
					l9 = (int) (0x100000 + l17 + l15);
					l10 = (int) (0x100000 + l19 - l16);
					l11 = (int) (0x100000 + l17 - l15);
					l12 = (int) (0x100000 + l19 + l16);
				}
			}
			this.textPainter.drawLine(l9, l10, j1 << 8, k1 << 8);
			this.textPainter.drawLine(l11, l12, j1 << 8, k1 << 8);
		} else {
			// Within 9 pixels (2304 in 8-bit fixed point) a single white point is drawn at the
			// grid centre.
			this.textPainter.setScale(0x40000);
			this.textPainter.fillColor = 0xffffff;
			this.textPainter.drawLine(1048576L, 1048576L, 1048576L, 1048576L);
		}
		// Blitted 32 pixels in from the right edge and 59 up from the bottom of the view. Any
		// exception from drawRGB is ignored.
		if (this.gridPixels != null) {
			try {
				this.graphics2.drawRGB(this.gridPixels, 0, 32, i - 32,
					this.host2.getViewHeight() - 59, 32, 32, false);
			} catch (Exception exception) {
			}
		}
		this.textPainter.pixels = ai;
		this.host2.setPixelBuffer(ai);
		this.textPainter.width = i;
		this.textPainter.stride = j;
		this.host2.setViewWidth(i);
	}

	/**
	 * Measures the widest label at font size 12, using 888 as a three-digit placeholder. If that
	 * width plus 8 pixels of padding does not fit the buffer width, the shorter text with an "m"
	 * suffix is used. The label box is the text width plus 8 wide and 17 high, and the buffer is
	 * reallocated to match.
	 */
	private void initLabel() {
		this.textPainter.fontSize2 = 12;
		this.labelChars = "Your location within 888 meters".toCharArray();
		int i = this.textPainter.measureText(this.labelChars);
		if (i + 8 > this.host2.getBufferWidth()) {
			this.labelChars = "Your location within 888m".toCharArray();
			this.labelSuffix = "m";
			i = this.textPainter.measureText(this.labelChars);
		}
		this.labelX = 0;
		this.labelY = 0;
		this.labelWidth = i + 4 + 4;
		this.labelHeight = 17;
		this.labelBufWidth = this.labelWidth + 1;
		this.labelBufHeight = this.labelHeight + 1;
		this.labelBuffer = null;
		this.labelBuffer = new int[this.labelBufWidth * this.labelBufHeight];
		this.hintWidth = this.textPainter.measureText(this.cursorHint);
	}

	/**
	 * Shown only when the GPS fix value is non-zero and at most 999; a positive value in that
	 * range has at most three digits, which fits the space measured for 888. The text is built
	 * into labelBuilder and copied into labelChars, which avoids allocating a new String each
	 * frame.
	 */
	private void drawDistanceLabel() {
		int i = this.app.getGpsFixInfo();
		if (i != 0 && i <= 999) {
			int ai[] = this.textPainter.pixels;
			int j = this.textPainter.width;
			int k = this.textPainter.stride;
			this.textPainter.pixels = this.labelBuffer;
			this.host2.setPixelBuffer(this.labelBuffer);
			this.textPainter.width = this.labelBufWidth;
			this.textPainter.stride = this.labelBufWidth;
			this.host2.setViewWidth(this.labelBufWidth);
			Graphics2 graphics2 = this.textPainter;
			int l = 0x333333;
			graphics2.textColor = l;
			this.textPainter.fillRect(1, 1, this.labelWidth - 1,
					this.labelHeight - 1);
			graphics2 = this.textPainter;
			l = 0x666666;
			graphics2.fillColor = l;
			this.textPainter.drawHLine(0, this.labelWidth, 0);
			this.textPainter.drawVLine(0, 0, this.labelHeight);
			graphics2 = this.textPainter;
			l = 0x666666;
			graphics2.fillColor = l;
			this.textPainter.drawHLine(1, this.labelWidth - 1,
					this.labelHeight);
			this.textPainter.drawVLine(this.labelWidth, 1,
					this.labelHeight - 1);
			this.textPainter.fontSize2 = 12;
			this.textPainter.initTimer(786432);
			this.textPainter.textColor = 0xffffff;
			this.labelBuilder.setLength(0);
			this.labelBuilder.append(this.labelPrefix);
			this.labelBuilder.append(i);
			this.labelBuilder.append(this.labelSuffix);
			int i1 = this.labelBuilder.length();
			this.labelBuilder.getChars(0, i1, this.labelChars, 0);
			this.textPainter.rasterizeGlyph(262144, 589824, 0, this.labelChars, i1, 0L);
			// The label sits centred horizontally, 2 pixels above the animator's grid height,
			// using at least 18 pixels so the label stays clear of the bottom edge.
			int j1 = this.app.getAdPlayer().getAnimator().gridHeight;
			if (j1 < 18) {
				j1 = 18;
			}
			if (this.labelBuffer != null) {
				try {
					this.graphics2
							.drawRGB(
									this.labelBuffer,
									0,
									this.labelBufWidth,

									(j >> 1)
										- (this.labelBufWidth >> 1),
									this.host2.getViewHeight()
									- j1
									- this.labelBufHeight - 2,
									this.labelBufWidth, this.labelBufHeight,
									false);
				} catch (Exception exception) {
				}
			}
			// Restores the renderer and host to the main buffer; anything drawn before this would
			// go into the label buffer.
			this.textPainter.pixels = ai;
			this.host2.setPixelBuffer(ai);
			this.textPainter.width = j;
			this.textPainter.stride = k;
			this.host2.setViewWidth(j);
		}
	}

	/**
	 * Uses the same label buffer, but the box is only hintWidth+8 wide, centred within the buffer.
	 * The blit reads from offset i1 with the full buffer stride, so only the box region is copied
	 * to the screen, centred on the view.
	 */
	private void drawDistanceHint() {
		int ai[] = this.textPainter.pixels;
		int i = this.textPainter.width;
		int j = this.textPainter.stride;
		this.textPainter.pixels = this.labelBuffer;
		this.host2.setPixelBuffer(this.labelBuffer);
		this.textPainter.width = this.labelBufWidth;
		this.textPainter.stride = this.labelBufWidth;
		this.host2.setViewWidth(this.labelBufWidth);
		this.textPainter.fontSize2 = 12;
		this.textPainter.initTimer(786432);
		int k = 0 + (this.labelBufWidth >> 1);
		int l = this.hintWidth + 8;
		int i1 = k - (l >> 1);
		int j1 = i1 + l;
		Graphics2 graphics2 = this.textPainter;
		int k1 = 0x333333;
		graphics2.textColor = k1;
		this.textPainter.fillRect(i1 + 1, 1, l - 1,
				this.labelHeight - 1);
		graphics2 = this.textPainter;
		k1 = 0x666666;
		graphics2.fillColor = k1;
		this.textPainter.drawHLine(i1, j1, 0);
		this.textPainter.drawVLine(i1, 0, this.labelHeight);
		graphics2 = this.textPainter;
		k1 = 0x666666;
		graphics2.fillColor = k1;
		this.textPainter.drawHLine(i1 + 1, j1 - 1,
				this.labelHeight);
		this.textPainter.drawVLine(j1, 1,
				this.labelHeight - 1);
		// Small cursor symbol drawn inside the gap of the hint text.
		int l1 = i1 + this.hintOffset;
		this.textPainter.fillColor = 0xffffff;
		this.textPainter.drawRect(l1, 5, 8, 9);
		l1 += 2;
		this.textPainter.drawHLine(l1, l1 + 3, 7);
		this.textPainter.drawHLine(l1, l1 + 3, 9);
		this.textPainter.drawHLine(l1, l1 + 3, 11);
		this.textPainter.textColor = 0xffffff;
		this.textPainter.rasterizeGlyph((i1 + 4) << 16, 589824, 0, this.cursorHint, this.cursorHint.length, 0L);
		int i2 = this.app.getAdPlayer().getAnimator().gridHeight;
		if (i2 < 18) {
			i2 = 18;
		}
		if (this.labelBuffer != null) {
			try {
				this.graphics2
						.drawRGB(
								this.labelBuffer,
								i1,
								this.labelBufWidth,

								(i >> 1)
									- (l >> 1),
								this.host2.getViewHeight()
								- i2
								- this.labelBufHeight - 2, l, this.labelBufHeight,
								false);
			} catch (Exception exception) {
			}
		}
		this.textPainter.pixels = ai;
		this.host2.setPixelBuffer(ai);
		this.textPainter.width = i;
		this.textPainter.stride = j;
		this.host2.setViewWidth(i);
	}

	/**
	 * Captures the current map coordinates from viewState and turns the route arrow on.
	 */
	public final void saveTarget() {
		this.savedX = this.viewState.getMapXCoord();
		this.savedY = this.viewState.getMapYCoord();
		this.routeActive = true;
	}

	/**
	 * A pressed button loads its "on" image from the resources on every call, and the "off" images
	 * come from init. A failed load skips only that button.
	 */
	public final void drawButtons() {
		if (this.viewState.dragLeftButton) {
			try {
				Image image = Image.createImage("/res/pos-button-on.png");
				this.graphics2.drawImage(image, this.viewState.buttonLeft,
						this.viewState.panelTop, 0);
			} catch (IOException ioexception) {
			}
		} else {
			this.graphics2.drawImage(this.posButtonOff,
					this.viewState.buttonLeft,
					this.viewState.panelTop, 0);
		}
		if (this.viewState.dragZoomIn) {
			try {
				Image image1 = Image.createImage("/res/zoom-in-on.png");
				this.graphics2.drawImage(image1, this.viewState.zoomInX,
						this.viewState.zoomInY, 0);
			} catch (IOException ioexception1) {
			}
		} else {
			this.graphics2.drawImage(this.zoomInOff,
					this.viewState.zoomInX,
					this.viewState.zoomInY, 0);
		}
		if (this.viewState.dragZoomOut) {
			try {
				Image image2 = Image.createImage("/res/zoom-out-on.png");
				this.graphics2.drawImage(image2, this.viewState.layerX,
						this.viewState.layerY, 0);
			} catch (IOException ioexception2) {
			}
		} else {
			this.graphics2.drawImage(this.zoomOutOff,
					this.viewState.layerX,
					this.viewState.layerY, 0);
		}
	}

	/**
	 * The image is loaded on each call and drawn at the left edge at viewState.favouriteY. A
	 * failed load draws nothing.
	 */
	private void drawOrder() {
		try {
			Image image = Image.createImage("/res/order.png");
			this.graphics2.drawImage(image, 0, this.viewState.favouriteY,
					0);
		} catch (IOException ioexception) {
		}
	}

	/**
	 * The scale is forced to 1.0 so symbols keep their 24 px size, and then restored. Symbols are
	 * cached under id + 128. drawLargeSymbolAt keeps its 32 px symbols in a separate table. id 0
	 * is loaded and cached but never drawn.
	 */
	public final void drawSymbolAt(int x, int y, int id) {
		long savedScaleX = this.textPainter.scaleX;
		long savedScaleY = this.textPainter.scaleY;
		this.textPainter.scaleX = 0x10000L;
		this.textPainter.scaleY = 0x10000L;
		byte symbol[];
		if ((symbol = (byte[])this.resourceCache
				.getCached(id + 128)) == null) {
			symbol = this.resourceCache.loadBytes((new StringBuffer())
					.append("/res/symbol/").append(id).append("-24")
					.toString());
			this.resourceCache.putCached(id + 128, symbol);
		}
		if (id != 0) {
			this.mapRenderer.drawSymbol(x, y, symbol, 24, 24);
		}
		this.textPainter.scaleX = savedScaleX;
		this.textPainter.scaleY = savedScaleY;
	}

	/**
	 * Mirrors drawSymbolAt with 32-pixel symbols. Only non-null loads are stored, so a missing
	 * symbol is looked up again on every call.
	 */
	public final void drawLargeSymbolAt(int x, int y, int id) {
		long savedScaleX = this.textPainter.scaleX;
		long savedScaleY = this.textPainter.scaleY;
		this.textPainter.scaleX = 0x10000L;
		this.textPainter.scaleY = 0x10000L;
		byte symbol[];
		if ((symbol = (byte[])this.largeSymbols
				.get(new Integer(id))) == null) {
			symbol = this.resourceCache.loadBytes((new StringBuffer())
					.append("/res/symbol/").append(id).append("-32")
					.toString());
			if (symbol != null) {
				this.largeSymbols.put(new Integer(id), symbol);
			}
		}
		if (id != 0) {
			this.mapRenderer.drawSymbol(x, y, symbol, 32, 32);
		}
		this.textPainter.scaleX = savedScaleX;
		this.textPainter.scaleY = savedScaleY;
	}

	/**
	 * Larger header: a 15-pixel framed square at x 59 holding a red disc. Smaller header: an
	 * 8-pixel framed square at x 45 with no disc.
	 */
	private void drawGpsIndicator() {
		if (this.host2.getScrollOffset() > 9) {
			int i = this.host2.getHeaderBottom();
			this.graphics2.setColor(6710886);
			this.graphics2.fillRect(59, i, 15, 15);
			this.graphics2.setColor(3355443);
			this.graphics2.fillRect(60, i + 1, 13, 13);
			this.graphics2.setColor(11141120);
			this.graphics2.fillArc(61, i + 2, 11, 11, 0, 360);
			this.graphics2.setColor(16711680);
			this.graphics2.fillArc(62, i + 3, 9, 9, 0, 360);
		} else {
			int j = this.host2.getHeaderBottom();
			this.graphics2.setColor(6710886);
			this.graphics2.fillRect(45, j, 8, 8);
			this.graphics2.setColor(3355443);
			this.graphics2.fillRect(46, j + 1, 6, 6);
		}
	}

	/**
	 * Treats the current origin as coordinates at index 16, which has scale 1.0 and no shift, and
	 * rescales it to level i. It works on the top-left corner rather than the view centre.
	 * Example: originX 1000 at level 17 gives (1000*61440+32768)>>16 = 938.
	 */
	public final void setZoomLevel(int i) {
		this.zoomIndex = i;
		long l = this.zoomLevels[this.zoomIndex][0];
		this.textPainter.scaleX = l;
		this.textPainter.scaleY = l;
		long l1 = 0L;
		long l2 = 0L;
		l1 = (long) this.originX << 24;
		l2 = (long) this.originY << 24;
		l1 = (((l1 / (this.zoomLevels[16][0] >> 8)) >> 8) + 128L)
			>> 8;
		l2 = (((l2 / (this.zoomLevels[16][0] >> 8)) >> 8) + 128L)
			>> 8;
		if (this.zoomLevels[16][1] > 0) {
			l1 <<= this.zoomLevels[16][1];
			l2 <<= this.zoomLevels[16][1];
		}
		if (this.zoomLevels[this.zoomIndex][1] > 0) {
			l1 >>= this.zoomLevels[this.zoomIndex][1];
			l2 >>= this.zoomLevels[this.zoomIndex][1];
		}
		this.scaleDenom = (int)((baseScale << 16) * l >> 16) >> 16;
		l1 = ((l1 << 16) * l >> 16) + 32768L;
		l2 = ((l2 << 16) * l >> 16) + 32768L;
		l1 >>= 16;
		l2 >>= 16;
		this.originX = (int)l1;
		this.originY = (int)l2;
	}

	/**
	 * i and j are raw map coordinates. They are shifted and scaled for level k and then offset by
	 * half the view, so that point appears at the view centre. Example: at level 16, i = 5000 on a
	 * 240-wide view gives originX 4880.
	 */
	public final void jumpToZoom(int i, int j, int k) {
		this.zoomIndex = k;
		long l = this.zoomLevels[k][0];
		this.textPainter.scaleX = l;
		this.textPainter.scaleY = l;
		if (this.zoomLevels[k][1] > 0) {
			i >>= this.zoomLevels[k][1];
			j >>= this.zoomLevels[k][1];
		}
		this.scaleDenom = (int)((baseScale << 16) * l >> 16) >> 16;
		this.originX = (int)((((long)i << 16) * l >> 16) + 32768L >> 16);
		this.originY = (int)((((long)j << 16) * l >> 16) + 32768L >> 16);
		this.originX -= this.viewWidth >> 1;
		this.originY -= this.viewHeight >> 1;
	}

	/**
	 * Rescales the current view centre (without pan offsets) from the current level to the fixed
	 * index 32, using the same divide-then-project steps as zoomIn, and keeps that point centred.
	 */
	public final void zoomToLevel(int i) {
		int j = this.zoomIndex;
		this.zoomIndex = 32;
		long l = this.zoomLevels[this.zoomIndex][0];
		this.textPainter.scaleX = l;
		this.textPainter.scaleY = l;
		long l1 = (long) (this.originX + (this.host2.getViewWidth() >> 1)) << 24;
		long l2 = (long) (this.originY + (this.host2.getViewHeight() >> 1)) << 24;
		l1 = (((l1 / (this.zoomLevels[j][0] >> 8)) >> 8) + 128L)
			>> 8;
		l2 = (((l2 / (this.zoomLevels[j][0] >> 8)) >> 8) + 128L)
			>> 8;
		if (this.zoomLevels[j][1] > 0) {
			l1 <<= this.zoomLevels[j][1];
			l2 <<= this.zoomLevels[j][1];
		}
		if (this.zoomLevels[this.zoomIndex][1] > 0) {
			l1 >>= this.zoomLevels[this.zoomIndex][1];
			l2 >>= this.zoomLevels[this.zoomIndex][1];
		}
		this.scaleDenom = (int)((baseScale << 16) * l >> 16) >> 16;
		l1 = ((l1 << 16) * l >> 16) + 32768L;
		l2 = ((l2 << 16) * l >> 16) + 32768L;
		l1 >>= 16;
		l2 >>= 16;
		this.originX = (int)l1;
		this.originY = (int)l2;
		this.originX -= this.viewWidth >> 1;
		this.originY -= this.viewHeight >> 1;
	}

	/**
	 * targetPos holds raw coordinates; its second value is negated before use, for both the trail
	 * and the marker.
	 */
	private void drawTarget() {
		long l = this.viewState.targetPos[0];
		long l1 = -this.viewState.targetPos[1];
		TrackController tracker;
		if ((tracker = this.app.getTrackController())
			!= null && tracker.active) {
			synchronized (this.app.sceneLock) {
				// Append the position to the trail, keeping at most 300 points.
				if (this.app.sceneBusy) {
					// The array arguments to System.arraycopy may overlap: the copy shifts the
					// oldest entry out and frees the last slot for the new point.
					if (this.trailCount < 300) {
						this.trailX[this.trailCount] = (int)l;
						this.trailY[this.trailCount++] = (int)l1;
					} else {
						System.arraycopy(this.trailX, 1, this.trailX, 0, this.trailCount - 1);
						System.arraycopy(this.trailY, 1, this.trailY, 0, this.trailCount - 1);
						this.trailX[this.trailCount - 1] = (int)l;
						this.trailY[this.trailCount - 1] = (int)l1;
					}
				}
			}
			// Every trail point is projected at the current zoom, so points recorded at other zoom
			// levels still line up. Points outside 0 to maxX and 0 to maxY are skipped.
			for (int i = 0; i < this.trailCount; i++) {
				int j = this.trailX[i];
				int k = this.trailY[i];
				long l2 = this.zoomLevels[this.zoomIndex][0];
				if (this.zoomLevels[this.zoomIndex][1] > 0) {
					j >>= this.zoomLevels[this.zoomIndex][1];
					k >>= this.zoomLevels[this.zoomIndex][1];
				}
				int i1 = (int)((((long)j << 16) * l2 >> 16) + 32768L >> 16);
				i1 -= this.originX;
				int j1 = (int)((((long)k << 16) * l2 >> 16) + 32768L >> 16);
				j1 -= this.originY;
				if (i1 >= 0 && i1 <= this.maxX && j1 >= 0
					&& j1 <= this.maxY) {
					this.graphics2.setColor(255, 0, 0);
					this.graphics2.fillRect(i1 - 1, j1 - 1, 3, 3);
					this.graphics2.setColor(0, 0, 0);
					this.graphics2.fillRect(i1, j1, 1, 1);
				}
			}

		}
		// Both values equal to Long.MAX_VALUE mark that no position is known, so no marker is
		// drawn.
		if (this.viewState.targetPos[0] == 0x7fffffffffffffffL
				&& this.viewState.targetPos[1] == 0x7fffffffffffffffL) {
			return;
		}
		long l3 = this.zoomLevels[this.zoomIndex][0];
		if (this.zoomLevels[this.zoomIndex][1] > 0) {
			l >>= this.zoomLevels[this.zoomIndex][1];
			l1 >>= this.zoomLevels[this.zoomIndex][1];
		}
		l = (l << 16) * l3 >> 16;
		l1 = (l1 << 16) * l3 >> 16;
		l += 32768L;
		l1 += 32768L;
		l >>= 16;
		l1 >>= 16;
		l -= this.originX;
		l1 -= this.originY;
		// The marker image is drawn 11 pixels up and left of the projected point. It is clipped to
		// the view and then to the full buffer size for later drawing.
		if (this.cursorImage != null) {
			this.graphics2.setClip(0, 0, this.host2.getViewWidth(),
					this.host2.getViewHeight());
			this.graphics2.drawImage(this.cursorImage, (int)l - 11,
					(int)l1 - 11, 0);
			this.graphics2.setClip(0, 0, this.host2.getBufferWidth(),
					this.host2.getBufferHeight());
		}
	}
}
