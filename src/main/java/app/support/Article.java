/*
 * A plain mutable holder for a title, url and body. Every field stays null until its setter runs,
 * and each getter returns exactly what was last set.
 */
package app.support;

public class Article {


    private String title;
    private String url;
    private String body;

    public String getBody() {
        return body;
    }

    public String getTitle() {
        return title;
    }

    public String getUrl() {
        return url;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
