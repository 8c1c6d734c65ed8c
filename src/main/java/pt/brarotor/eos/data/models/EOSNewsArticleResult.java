package pt.brarotor.eos.data.models;

import java.util.List;

/**
 * A plain holder for a list of articles. getResult returns null when the list was never set.
 */
public class EOSNewsArticleResult {
    //region Instance Variables
    private List<EOSNewsArticle> result;
    //endregion

    //region Getters/Setters
    public List<EOSNewsArticle> getResult() {
        return result;
    }
    //endregion
}
