/*
 * Two callbacks: one receives a list of RSSEntry results, one takes no arguments.
 */
package com.pellalor.orespawnmod.interfaces;

import com.pellalor.orespawnmod.models.rss.RSSEntry;

import java.util.List;

public interface IAsyncTask {

    void onLoadFinished(List<RSSEntry> result);

    void onConnectionInternet();

}
