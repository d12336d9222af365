package app.core.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.learn.germanrus.R;

import app.core.data.model.ForumModule;

/**
 * The app's preferences, with their defaults in resources: the theme, the search mode, the forum
 * server's address and the credentials stored at sign-in.
 */
public class AppSettings {

    /**
     * The theme's colours, as colour strings.
     */
    public static class ThemeConfig {
        public String ActionBarBgColor = "#F5F5F5";
        public String FloatActionButtonBgColor = "#E91E63";
    }

    public final Context context;
    public final SharedPreferences preferences;
    public final ThemeConfig themeConfig = new ThemeConfig();

    public AppSettings(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public boolean isDarkTheme() {
        return preferences.getBoolean("dark_theme", context.getResources().getBoolean(R.bool.dark_theme));
    }

    public ThemeConfig getThemeConfig() {
        return themeConfig;
    }

    public ThemeConfig getTheme() {
        return themeConfig;
    }

    /**
     * 1 shows the search menu item, 2 also the app bar's search field.
     */
    public int getSearchMode() {
        return preferences.getInt("search_mode", context.getResources().getInteger(R.integer.search_mode));
    }

    public String getForumServerUrl() {
        return preferences.getString("forum_server_url", context.getString(R.string.forum_server_url));
    }

    public String getUserName(ForumModule module) {
        return preferences.getString("user_name_" + module.id, null);
    }

    public String getPassword(ForumModule module) {
        return preferences.getString("password_" + module.id, null);
    }

    public void saveAccount(ForumModule module, String userName, String password) {
        preferences.edit().putString("user_name_" + module.id, userName)
                .putString("password_" + module.id, password).apply();
    }
}
