/*
 * Callback type that delivers a list of EOSNewsArticle or an EOSError.
 */
package pt.brarotor.eos.rest.api.listeners;

import java.util.List;

import pt.brarotor.eos.data.models.EOSNewsArticle;

public interface EOSNewsArticlesListener extends EOSRestApiResponseListener<List<EOSNewsArticle>> {
}
