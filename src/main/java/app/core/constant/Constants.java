package app.core.constant;

public class Constants {

    /**
     * Which topics a topic list shows.
     */
    public enum DisplayMode {
        Browse, Subscribed, Participated, Unread, Timeline, StartedBy, RepliedBy, Search
    }

    /**
     * The screens reported to analytics.
     */
    public enum ScreenType {
        FeedArticleView
    }
}
