/*
 * Holds one track's fields, fixed at construction. Audioplayer shows the title and uses the path
 * as the cache key for downloads and lookups.
 */
package com.lorbeto;

/**
 * One track of a playlist: where it is, its title and description, and its MIME type.
 */
final class AudioItem
{
    final String path;

    final String title;

    final String description;

    final String type;

    AudioItem(String path, String title, String description, String type)
    {
        this.path = path;
        this.title = title;
        this.description = description;
        this.type = type;
    }
}
