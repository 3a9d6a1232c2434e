package com.pellalor.orespawnmod.models.rss;

/**
 * An entry of an RSS feed
 */
public class RSSEntry {
}
