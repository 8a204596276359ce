package callara.client.android.library.bean;

import java.util.List;

/**
 * Wraps a list of keyword strings. The empty constructor leaves keywords null, and the other
 * constructor stores the given list reference directly.
 */
public class ExpertHelpKeywordsBean {
    public List<String> keywords;

    public ExpertHelpKeywordsBean() {}

    public ExpertHelpKeywordsBean(List<String> keywords) {
        this.keywords = keywords;
    }
}
