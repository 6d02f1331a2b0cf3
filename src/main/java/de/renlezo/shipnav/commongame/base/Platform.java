/*
 * Declares the host platform services the shared game code relies on: loading images, fonts,
 * animation frames and raw resources keyed by Types enums, building colors, reading and writing
 * files, logging, statistics, purchases, dialogs and text input. Every storage call takes a
 * StorageType plus a path, so callers choose the internal or external area on each access. Text
 * input returns nothing directly and hands its answer to a TextInputResultListener. setPresenter
 * gives the platform a GameScreenPresenter.
 */
package de.renlezo.shipnav.commongame.base;

import de.renlezo.shipnav.commongame.model.GameAnimationFrame;
import de.renlezo.shipnav.commongame.model.GameColor;
import de.renlezo.shipnav.commongame.model.GameFont;
import de.renlezo.shipnav.commongame.model.GameImage;
import de.renlezo.shipnav.commongame.model.GameVector;
import de.renlezo.shipnav.commongame.presenter.GameScreenPresenter;
import de.renlezo.shipnav.commonshipnav.base.Types;
import de.renlezo.shipnav.commonshipnav.model.InputMode;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

public interface Platform {

    GameImage getImage(Types.ImageResource image) throws Exception;
    GameFont getFont(Types.Font font) throws Exception;
    List<GameAnimationFrame> getAnimationFrames(Types.AnimationResource animationResource) throws Exception;

    /**
     * Raw resources hold several elements: getRawResourceNumberOfElements gives their count, and
     * the index i selects one element for getRawResourceName and getRawResourceAsString.
     */
    String getRawResourceName(Types.RawResource rawResource, int i) throws Exception;
    int getRawResourceNumberOfElements(Types.RawResource rawResource) throws Exception;
    String getRawResourceAsString(Types.RawResource rawResource, int i) throws Exception;

    GameColor getCustomColor(int red, int green, int blue);
    /**
     * Overload that adds an alpha component to red, green and blue.
     */
    GameColor getCustomColor(int alpha, int red, int green, int blue);
    GameColor getColorBlack();
    GameColor getColorBlue();
    GameColor getColorGreen();
    GameColor getColorGray();
    GameColor getColorWhite();
    GameColor getColorYellow();
    GameColor getColorRed();

    String getAppVersion();
    boolean isBought();
    boolean readIsBoughtFromCache();
    String getSystemType();

    void handleInternalError(Exception e);
    void handleMissingResourceError(String path);

    void quit();
    void deleteFile(StorageType target, String targetPath) throws Exception;
    <K> void  writeObject(StorageType target, String targetPath, K obj) throws Exception;
    void writeStringToFile(StorageType target, String targetPath, String content) throws Exception;
    String getStringOrNull(StorageType source, String targetPath);
    InputStream getInputStreamOrNull(StorageType source, String targetPath);
    String getAbsolutePath(StorageType source, String targetPath);
    <K> K readObjectOrNull(StorageType source, String targetPath, Class<K> clazz) throws Exception;

    void log(Object location, String text);

    Map<String, GameImage> getIdToImageMap() throws Exception;
    /**
     * Builds a single image of the given size from a map of vector keys to colors, with a separate
     * background color.
     */
    GameImage createGameImageFromColorMap(Map<GameVector, GameColor> colorMap, GameVector size, GameColor backgroundColor);

    Map<String, GameFont> getIdToFontMap() throws Exception;

    InputMode getDefaultInputMode();

    void sendStatisticsIfNotBusy();
    /**
     * Receives the exception argument for a statistics send, so it pairs with
     * sendStatisticsIfNotBusy.
     */
    void statisticsSenderFinished(Exception e);

    void setPresenter(GameScreenPresenter gameScreenPresenter);

    CommonLogger getLogger();
    void sendEMail(String mailAddress);

    /**
     * Chooses the storage area that the file methods above read, write or delete in.
     */
    enum StorageType {
        INTERNAL,
        EXTERNAL;
    }
    /**
     * Every parameter is a boxed type, so the language lets callers pass null for any of them.
     */
    void addStatistics(Double fps, Double idleDuration, Double drawDuration, Double updateDuration, Integer levelID, String levelPos, Integer levelRemainingSeconds, String levelState);

    void showExternalDirPermissionRequest();

    void buyLevelPack();

    void showMessageDialog(String title, String message);

    void getTextInput(String title, String text, String value, TextInputResultListener listener);

    boolean isExternalDirPermissionGranted();
}
