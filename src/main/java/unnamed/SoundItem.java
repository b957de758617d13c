/*
 * Immutable record of one sound: relativePath is its identity in favorites and history, filePath
 * is what gets played, and getDisplayName derives the shown label from the file name.
 */
package unnamed;

/**
 * One sound file: its file name, absolute path and path relative to MainActivity.soundRoot.
 */
public class SoundItem {
    private String name;
    private String filePath;
    private String relativePath;

    public SoundItem(String name, String filePath, String relativePath){
        this.name = name;
        this.filePath = filePath;
        this.relativePath = relativePath;
    }

    public String getFilePath(){
        return filePath;
    }

    public String getRelativePath(){
        return relativePath;
    }

    /**
     * The name a row shows: "_01_bark.mp3" shows as "bark".
     */
    public String getDisplayName(){
        return SoundUtils.stripExtension(SoundUtils.unprefixName(name));
    }
}
