/*
 * Values read from one theme element, plus the installed version; parseThemes sets
 * installedVersion to 0 for a theme never installed, so comparing it with version shows whether
 * the server offers something newer.
 */
package unnamed;

/**
 * A sound pack offered by the content server; source is its zip, relative to
 * MainActivity.serverUrl.
 */
public class ThemeInfo {
    private String name;
    private int version;
    private String source;
    private int installedVersion;

    public ThemeInfo(String name, int version, String source, int installedVersion){
        this.name = name;
        this.version = version;
        this.source = source;
        this.installedVersion = installedVersion;
    }

    public String getName(){
        return name;
    }

    public int getVersion(){
        return version;
    }

    public String getSource(){
        return source;
    }

    public int getInstalledVersion(){
        return installedVersion;
    }
}
