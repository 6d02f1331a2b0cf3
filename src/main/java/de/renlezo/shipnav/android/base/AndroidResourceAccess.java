/*
 * Maps the game's enum keys for images, animations, raw level files and fonts to Android
 * resources, loads them on first request and keeps the results in static caches shared by every
 * instance. getImage and getAnimationFrames look up drawable ids, decode them through readImage
 * (rotating through rotate when an animation has a rotation) and store the finished GameImage
 * objects, which getIdToImageMap then gathers under their ids. Level text is read by index within
 * a RawResource list: getElementsPerResource gives the count, readRawResourceAsUTF8String the
 * content and getRawResourceName a readable title. Fonts are built-in sans-serif faces or TTF
 * assets, cached as Typeface and wrapped in GameFont by getFont.
 */
package de.renlezo.shipnav.android.base;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Typeface;

import de.renlezo.shipnav.R;
import de.renlezo.shipnav.commongame.base.CommonLogger;
import de.renlezo.shipnav.commongame.base.Platform;
import de.renlezo.shipnav.commongame.model.GameAnimationFrame;
import de.renlezo.shipnav.commongame.model.GameFont;
import de.renlezo.shipnav.commongame.model.GameImage;
import de.renlezo.shipnav.commongame.model.GameVector;
import de.renlezo.shipnav.commonshipnav.base.ShipNavResourceAccess;
import de.renlezo.shipnav.commonshipnav.base.Types;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class AndroidResourceAccess {

	private static EnumMap<Types.ImageResource, Integer> imageResourceMap = createImageResourceMap();
	/**
	 * Filled lazily by getImage and never cleared; being static, an image decoded through one
	 * instance's Resources is returned to every later instance.
	 */
	private static EnumMap<Types.ImageResource, GameImage> imageCache = new EnumMap<>(Types.ImageResource.class);
	/**
	 * Holds the finished frame lists built by getAnimationFrames, one list per animation type,
	 * reused on every later call.
	 */
	private static EnumMap<Types.AnimationResource, List<GameAnimationFrame>> animationResourceCache = new EnumMap<>(Types.AnimationResource.class);
	/**
	 * Only LEVEL is filled; a level's position in its list is the index that
	 * readRawResourceAsUTF8String and getRawResourceName take.
	 */
	private static EnumMap<Types.RawResource, List<Integer>> rawResourceMap = createRawResourceMap();
	private static EnumMap<Types.Font, Typeface> fontsCache = new EnumMap<>(Types.Font.class);
	/**
	 * The four CURRENT types get separate lists of the same drawables, so they differ only through
	 * the duration, rotation and ids that getAnimationFrames applies per type.
	 */
	private static EnumMap<Types.AnimationResource, List<Integer>> animationResourceMap = createImageAnimationResourceMap();
	/**
	 * getAnimationFrames unboxes this value into a double, so every animation type it loads needs
	 * an entry here.
	 */
	private static EnumMap<Types.AnimationResource, Double> animationResourceFrameDurationMap = new ShipNavResourceAccess().createAnimationResourceFrameDurationMap();
	/**
	 * An entry may be missing; getAnimationFrames then uses a rotation of 0, which also skips
	 * rotate.
	 */
	private static EnumMap<Types.AnimationResource, Double> animationResourceRotation = new ShipNavResourceAccess().createAnimationResourceRotationMap();
	/**
	 * Builds the string ids under which images and animation frames are stored, and which
	 * getIdToImageMap uses as keys.
	 */
	private static ShipNavResourceAccess resourceAccess = new ShipNavResourceAccess();

	private Platform platform;
	private final CommonLogger logger;

	/**
	 * Used to open both raw level files and drawables as streams.
	 */
	private final Resources resources;
	/**
	 * Used only by getFontObject, which reaches the assets through its application context.
	 */
	private Context context;

	public AndroidResourceAccess (Platform platform, Resources resources, Context context){
		this.platform = platform;
		this.logger = platform.getLogger();
		this.resources = resources;
		this.context = context;
	}

	/**
	 * List order sets the level numbering: index 0 is level_easy_curve and index 19 is
	 * level_storm.
	 */
	private static EnumMap<Types.RawResource, List<Integer>> createRawResourceMap() {
		EnumMap<Types.RawResource, List<Integer>> result = new EnumMap<>(Types.RawResource.class);
		List<Integer> levelResourceList = new ArrayList<>();
		levelResourceList.add(R.raw.level_easy_curve);
		levelResourceList.add(R.raw.level_easy_other_ship);
		levelResourceList.add(R.raw.level_easy_gate);
		levelResourceList.add(R.raw.level_move_right);
		levelResourceList.add(R.raw.level_gates);
		levelResourceList.add(R.raw.level_in_circles);
		levelResourceList.add(R.raw.level_get_all_stars);
		levelResourceList.add(R.raw.level_rush_hour);
		levelResourceList.add(R.raw.level_surf);
		levelResourceList.add(R.raw.level_traffic_crossing);
		levelResourceList.add(R.raw.level_corners);
		levelResourceList.add(R.raw.level_paitience);
		levelResourceList.add(R.raw.level_port);
		levelResourceList.add(R.raw.level_slalom);
		levelResourceList.add(R.raw.level_vortexes);
		levelResourceList.add(R.raw.level_zig_zag);
		levelResourceList.add(R.raw.level_newport);
		levelResourceList.add(R.raw.level_rooms);
		levelResourceList.add(R.raw.level_maze);
		levelResourceList.add(R.raw.level_storm);
		result.put(Types.RawResource.LEVEL, levelResourceList);
		return result;
	}

	private static EnumMap<Types.ImageResource, Integer> createImageResourceMap() {
		EnumMap<Types.ImageResource, Integer> result = new EnumMap<>(Types.ImageResource.class);
		result.put(Types.ImageResource.SHIP, R.drawable.ship);
		result.put(Types.ImageResource.ENEMY_SHIP, R.drawable.enemy_ship);
		result.put(Types.ImageResource.CONCRETE_A, R.drawable.concrete_a);
		result.put(Types.ImageResource.WALL_FULL, R.drawable.wall_full);
		result.put(Types.ImageResource.WALL_ALL_SIDES, R.drawable.wall_all_sides);
		result.put(Types.ImageResource.WALL_TOP, R.drawable.wall_top);
		result.put(Types.ImageResource.WALL_BOTTOM, R.drawable.wall_bottom);
		result.put(Types.ImageResource.WALL_LEFT, R.drawable.wall_left);
		result.put(Types.ImageResource.WALL_RIGHT, R.drawable.wall_right);
		result.put(Types.ImageResource.WALL_TOP_LEFT, R.drawable.wall_top_left);
		result.put(Types.ImageResource.WALL_TOP_RIGHT, R.drawable.wall_top_right);
		result.put(Types.ImageResource.WALL_BOTTOM_LEFT, R.drawable.wall_bottom_left);
		result.put(Types.ImageResource.WALL_BOTTOM_RIGHT, R.drawable.wall_bottom_right);
		result.put(Types.ImageResource.WALL_TOP_LEFT_OUTSIDE, R.drawable.wall_top_left_outside);
		result.put(Types.ImageResource.WALL_TOP_RIGHT_OUTSIDE, R.drawable.wall_top_right_outside);
		result.put(Types.ImageResource.WALL_BOTTOM_LEFT_OUTSIDE, R.drawable.wall_bottom_left_outside);
		result.put(Types.ImageResource.WALL_BOTTOM_RIGHT_OUTSIDE, R.drawable.wall_bottom_right_outside);
		result.put(Types.ImageResource.WALL_TOP_BOTTOM, R.drawable.wall_top_bottom);
		result.put(Types.ImageResource.WALL_TOP_BOTTOM_START_LEFT, R.drawable.wall_top_bottom_start_left);
		result.put(Types.ImageResource.WALL_TOP_BOTTOM_START_RIGHT, R.drawable.wall_top_bottom_start_right);
		result.put(Types.ImageResource.WALL_TOP_BOTTOM_END_LEFT, R.drawable.wall_top_bottom_end_left);
		result.put(Types.ImageResource.WALL_TOP_BOTTOM_END_RIGHT, R.drawable.wall_top_bottom_end_right);
		result.put(Types.ImageResource.LAWN_A, R.drawable.lawn_a);
		result.put(Types.ImageResource.LAWN_B, R.drawable.lawn_b);
		result.put(Types.ImageResource.LAWN_C, R.drawable.lawn_c);
		result.put(Types.ImageResource.LAWN_D, R.drawable.lawn_d);
		result.put(Types.ImageResource.WATER_A, R.drawable.water_a);
		result.put(Types.ImageResource.WATER_B, R.drawable.water_b);
		result.put(Types.ImageResource.WATER_C, R.drawable.water_c);
		result.put(Types.ImageResource.STEERING_WHEEL, R.drawable.steering_wheel);
		result.put(Types.ImageResource.STEERING_WHEEL_SHADOW, R.drawable.steering_wheel_shadow);
		result.put(Types.ImageResource.SPEED_BAR, R.drawable.speed_bar);
		result.put(Types.ImageResource.SPEED_INDICATOR, R.drawable.speed_indicator);
		result.put(Types.ImageResource.PAUSE_BUTTON, R.drawable.pause_button);
		result.put(Types.ImageResource.LOCK, R.drawable.lock);
		result.put(Types.ImageResource.STAR, R.drawable.star);
		result.put(Types.ImageResource.CLOCK, R.drawable.clock);
		result.put(Types.ImageResource.COLLECT_ALL_STARS_FIRST_MESSAGE, R.drawable.collect_all_stars_first_message);
		result.put(Types.ImageResource.STAR_SYMBOL, R.drawable.star_symbol);
		result.put(Types.ImageResource.GATE, R.drawable.gate);
		result.put(Types.ImageResource.VORTEX, R.drawable.vortex);
		result.put(Types.ImageResource.WIND_SYMBOL, R.drawable.wind_symbol);
		result.put(Types.ImageResource.WIND_DIRECTION_INDICATOR, R.drawable.wind_direction_indicator);
		result.put(Types.ImageResource.TITLE_SCREEN, R.drawable.title_screen);
		result.put(Types.ImageResource.BUY_LEVEL_PACK, R.drawable.buy_level_pack);
		result.put(Types.ImageResource.MENU_PREV_ARROW, R.drawable.menu_arrow_prev);
		result.put(Types.ImageResource.MENU_NEXT_ARROW, R.drawable.menu_arrow_next);
		result.put(Types.ImageResource.MENU_PANEL, R.drawable.panel);
		result.put(Types.ImageResource.HAND, R.drawable.hand);
		result.put(Types.ImageResource.TUTORIAL_ARROW_LEFT, R.drawable.tutorial_arrow_left);
		result.put(Types.ImageResource.TUTORIAL_ARROW_RIGHT, R.drawable.tutorial_arrow_right);
		result.put(Types.ImageResource.TUTORIAL_ARROW_UP, R.drawable.tutorial_arrow_up);
		result.put(Types.ImageResource.TUTORIAL_ARROW_DOWN, R.drawable.tutorial_arrow_down);
		return result;
	}

	/**
	 * Each CURRENT direction calls createCurrentAnimation on its own, so the four lists are
	 * distinct objects.
	 */
	private static EnumMap<Types.AnimationResource, List<Integer>> createImageAnimationResourceMap() {
		EnumMap<Types.AnimationResource, List<Integer>> result = new EnumMap<>(Types.AnimationResource.class);
		result.put(Types.AnimationResource.WATER_A, createWaterAAnimation());
		result.put(Types.AnimationResource.CURRENT_DOWN, createCurrentAnimation());
		result.put(Types.AnimationResource.CURRENT_LEFT, createCurrentAnimation());
		result.put(Types.AnimationResource.CURRENT_RIGHT, createCurrentAnimation());
		result.put(Types.AnimationResource.CURRENT_UP, createCurrentAnimation());
		result.put(Types.AnimationResource.TARGET, createTargetAnimation());
		return result;
	}

	private static List<Integer> createWaterAAnimation() {
		List<Integer> result = new ArrayList<>();
		result.add(R.drawable.water_a_01);
		return result;
	}

	/**
	 * Frames are in playback order; getAnimationFrames numbers them from 1, so current_01 is frame
	 * 1 and current_20 is frame 17.
	 */
	private static List<Integer> createCurrentAnimation() {
		List<Integer> result = new ArrayList<>();
		result.add(R.drawable.current_01);
		result.add(R.drawable.current_02);
		result.add(R.drawable.current_03);
		result.add(R.drawable.current_04);
		result.add(R.drawable.current_05);
		result.add(R.drawable.current_06);
		result.add(R.drawable.current_09);
		result.add(R.drawable.current_10);
		result.add(R.drawable.current_11);
		result.add(R.drawable.current_12);
		result.add(R.drawable.current_13);
		result.add(R.drawable.current_14);
		result.add(R.drawable.current_15);
		result.add(R.drawable.current_16);
		result.add(R.drawable.current_18);
		result.add(R.drawable.current_19);
		result.add(R.drawable.current_20);
		return result;
	}

	private static List<Integer> createTargetAnimation() {
		List<Integer> result = new ArrayList<>();
		result.add(R.drawable.target_01);
		result.add(R.drawable.target_02);
		result.add(R.drawable.target_03);
		result.add(R.drawable.target_04);
		result.add(R.drawable.target_05);
		result.add(R.drawable.target_06);
		return result;
		
	}

	/**
	 * The index must lie between 0 and getElementsPerResource minus one; an index outside that
	 * range makes List.get throw IndexOutOfBoundsException, and a type with no list fails on the
	 * map lookup before the null check is reached.
	 */
	public String readRawResourceAsUTF8String(Types.RawResource resourceType, int index) throws Exception{
	    
	    Integer resource = rawResourceMap.get(resourceType).get(index);
	    
	    if (resource == null){
	    	throw new Exception("Unknown resource: " + resourceType);
	    }

        InputStream inputStream = null;
        try {
             try {
                 inputStream = resources.openRawResource(resource);
                 ByteArrayOutputStream result = new ByteArrayOutputStream();
                 // A stream is copied in chunks of at most 2048 bytes until read returns -1; a
                 // 5000-byte file could arrive as reads of 2048, 2048 and 904 bytes.
                 byte[] buffer = new byte[2048];
                 int len;
                 while ((len = inputStream.read(buffer, 0, buffer.length)) != -1) {
                     result.write(buffer, 0, len);
                 }
                 // Decoding once, after all bytes are collected, keeps a multi-byte UTF-8
                 // character that straddles two chunks intact.
                 return new String(result.toByteArray(), "UTF-8"); 
             } catch (Exception e) {
                 // Any failure while reading or decoding is rethrown with the resource id attached
                 // and the original exception as cause.
                 throw new Exception("Could not open resource with id " + resource, e);
             }
        }finally{
        	// Runs on success and failure alike, so the stream is closed even when the read
        	// throws.
        	if (inputStream != null) inputStream.close();
        }
	}

    /**
     * The drawable is opened as a raw stream and decoded into a Bitmap; the GameImage then holds
     * that bitmap, its id, its alpha flag and its size after any rotation.
     */
    private GameImage readImage(int resource, String id, double rotationDegree) throws Exception {
        InputStream inputStream = null;
        GameImage ret = null;
        try {
             try {
                 inputStream = resources.openRawResource(resource);
                 Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                 
                 if (rotationDegree != 0){
                     bitmap = rotate(bitmap, rotationDegree);
                 }
                 
                 GameImage image = new GameImage();
                 // Size is taken after rotation, so a 64 by 32 bitmap rotated 90 degrees is
                 // recorded as 32 by 64.
                 image.setSize(new GameVector(bitmap.getWidth(), bitmap.getHeight()));
                 image.setImageObject(bitmap);
                 image.setId(id);
                 image.setHasAlpha(bitmap.hasAlpha());

                 ret = image;
                 
             } catch (Exception e) {
                 // Rethrows unchanged; unlike the text reader it adds no resource id, and the
                 // finally block still closes the stream.
                 throw e;
             }
        } finally{
            if (inputStream != null) inputStream.close();
        }
        
        return ret;
    }
   
    /**
     * Draws the source into a blank ARGB_8888 bitmap of the same width and height after
     * translating by minus width and minus height and then rotating about the origin; anything
     * that lands outside that w by h area is cut off.
     */
    private Bitmap rotate_old(Bitmap source, double degree){
        int w = source.getWidth();
        int h = source.getHeight();
        Bitmap rotated = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(rotated);
        Paint p = new Paint();
        p.setColor(Color.BLACK);
        Matrix matrix = new Matrix();
        matrix.postTranslate(-w, -h);
        matrix.postRotate((int) degree);
        c.drawBitmap(source, matrix, null);
        matrix.reset();
        return rotated;
    }

    /**
     * The angle is cut to an int before use, so 45.7 degrees rotates by 45. Bitmap.createBitmap
     * with a matrix sizes its output to the rotated bounds, so angles other than multiples of 90
     * yield a larger image.
     */
    private Bitmap rotate(Bitmap source, double degree){
        int w = source.getWidth();
        int h = source.getHeight();
        Matrix m = new Matrix();
        m.postRotate((int) degree);

        source = Bitmap.createScaledBitmap(source, w, h, true);
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), m, true);
    }

	/**
	 * Cached images are returned before any lookup, so only the first call per key decodes. Every
	 * image is read with rotation 0.
	 */
	public GameImage getImage(Types.ImageResource imageResourceType) throws Exception {
	    GameImage fromCache = imageCache.get(imageResourceType);
	    if (fromCache != null) return fromCache;
	    
		Integer imageResource = imageResourceMap.get(imageResourceType);
		if (imageResource == null){
			platform.getLogger().debug("Unknown image resource: "+imageResourceType);
			throw new Exception("Unknown image resource: "+imageResourceType);
		}
		
        // The id comes from ShipNavResourceAccess, so it matches the ids that getIdToImageMap
        // returns for the same key.
        String id = resourceAccess.createImageID(imageResourceType);
		GameImage result = readImage(imageResource, id, 0);
        imageCache.put(imageResourceType, result);
		return result;
	}
		
	/**
	 * PLAIN and PLAIN_BOLD use built-in sans-serif faces, MOONHOUSE loads fonts/moonhouse.ttf, and
	 * any other Font value falls through to fonts/THICKHEAD.TTF. Asset paths are relative to the
	 * app's assets folder.
	 */
	public Typeface getFontObject(Types.Font fontResourceType) {
        Typeface fontObject = fontsCache.get(fontResourceType);
        if (fontObject != null) {
            return fontObject;
        }
        Context applicationContext = context.getApplicationContext();
        AssetManager assets = applicationContext.getAssets();
        if (fontResourceType == Types.Font.PLAIN){
            fontObject = Typeface.SANS_SERIF;
        } else
        if (fontResourceType == Types.Font.PLAIN_BOLD){
            fontObject = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
        } else
        if (fontResourceType == Types.Font.MOONHOUSE){
            fontObject = Typeface.createFromAsset(assets, "fonts/moonhouse.ttf");
        } else {
            fontObject = Typeface.createFromAsset(assets, "fonts/THICKHEAD.TTF");
        }
        
        fontsCache.put(fontResourceType, fontObject);
        return fontObject;
    }

    /**
     * The count is the number of valid indices for readRawResourceAsUTF8String, so for LEVEL it is
     * 20 and indices run from 0 to 19.
     */
    public int getElementsPerResource(Types.RawResource resourceType) {
        List<Integer> list = rawResourceMap.get(resourceType);
        return list.size();
    }

    /**
     * getResourceName returns "package:type/entry". For example
     * "de.renlezo.shipnav:raw/level_rush_hour" becomes "rush hour": the text after the last
     * slash, minus a leading "level_", with underscores turned into spaces.
     */
    public String getRawResourceName(Context context, Types.RawResource resourceType, int index) {
        // Uses the context passed in rather than the instance field, and the same index rules as
        // readRawResourceAsUTF8String.
        Integer resource = rawResourceMap.get(resourceType).get(index);
        String fullName = context.getResources().getResourceName(resource);
        int lastIndexOfSlash = fullName.lastIndexOf("/");
        String onlyName = fullName;
        // With no slash, lastIndexOf returns -1 and the full name is kept; a slash at position 0
        // also leaves it unchanged.
        if (lastIndexOfSlash > 0){
            onlyName = onlyName.substring(lastIndexOfSlash + 1);
        }
        String nameWithoutPrefix = onlyName;
        // Only a leading prefix is removed, so a name without "level_" keeps all its text, with
        // underscores still turned into spaces below.
        if (onlyName.startsWith("level_")){
            nameWithoutPrefix = nameWithoutPrefix.substring("level_".length());
        }
        
        String prettyName = nameWithoutPrefix.replace("_", " ");
        
        return prettyName;
    }
    
    /**
     * Every frame of one type shares the same duration and rotation; frames are numbered from 1
     * for their ids, so the six target drawables become frames 1 to 6.
     */
    public List<GameAnimationFrame> getAnimationFrames(Types.AnimationResource animationResourceType) throws Exception {
        List<GameAnimationFrame> fromCache = animationResourceCache.get(animationResourceType);
        if (fromCache != null) return fromCache;
        
        List<GameAnimationFrame> result = new ArrayList<>();
        double duration = animationResourceFrameDurationMap.get(animationResourceType);
        double rotation = 0;
        if (animationResourceRotation.get(animationResourceType) != null){
            rotation = animationResourceRotation.get(animationResourceType).doubleValue();
        }
        int index = 1;
        // A type missing from animationResourceMap makes this loop throw NullPointerException, so
        // every type requested needs a frame list there.
        for (int oneResource : animationResourceMap.get(animationResourceType)){
            String id = resourceAccess.createAnimationID(animationResourceType, index);
            GameAnimationFrame frame = new GameAnimationFrame(readImage(oneResource, id, rotation), duration);
            result.add(frame);
            
            index++;
        }
        
        animationResourceCache.put(animationResourceType, result);
        return result;
    }

    /**
     * Forces every image and every animation frame to be decoded and cached. The TreeMap orders
     * entries by id, and an id that occurs twice keeps the image put last.
     */
    public Map<String, GameImage> getIdToImageMap() throws Exception{
        Map<String, GameImage> ret = new TreeMap<>();
        for (Types.ImageResource oneKey : imageResourceMap.keySet()){
            GameImage image = getImage(oneKey);
            ret.put(image.getId(), image);
        }
        
        // Walks all AnimationResource values, not only the mapped ones, so each value needs a
        // frame list and a duration entry for this call to succeed.
        for (Types.AnimationResource oneAnimationResource : Types.AnimationResource.values()){
            for (GameAnimationFrame frame : getAnimationFrames(oneAnimationResource)){
                ret.put(frame.getImage().getId(), frame.getImage());
            }
        }
        
        return ret;
    }

    /**
     * A new GameFont is built on each call, but the Typeface inside it comes from the static
     * cache; the id is the enum constant's name, such as "MOONHOUSE".
     */
    public GameFont getFont(Types.Font fontResourceType) throws Exception {
        GameFont result = new GameFont();
        
        Typeface fontObject = getFontObject(fontResourceType);
        result.setFontObject(fontObject);
        result.setId(fontResourceType.name());
        
        return result;
    }
    
    /**
     * Loads every Font value, so all font assets must be present; keys are enum names, kept in
     * sorted order by the TreeMap.
     */
    public Map<String, GameFont> getIdToFontMap() throws Exception{
        Map<String, GameFont> ret = new TreeMap<>();
        for (Types.Font oneKey : Types.Font.values()){
            GameFont font = getFont(oneKey);
            ret.put(font.getId(), font);
        }
        
        return ret;
    }

}
