package app.core.api;

public class Api {

    /**
     * A server call's outcome: data when it succeeded, else the server's message when it gave one.
     */
    public static class Response<T> {
        public boolean success;
        public String message;
        public T data;
    }
}
