// Stand-in for Minecraft's net.minecraft.server.packs.resources.Resource: one file of a data pack.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;

/** A pack file, opened afresh on each call. */
public final class Resource {
    private final String sourcePackId;
    private final URL location;

    public Resource(String sourcePackId, URL location) {
        this.sourcePackId = sourcePackId;
        this.location = location;
    }

    /** The id of the pack the file comes from (such as {@code file/<folder>}). */
    public String sourcePackId() {
        return this.sourcePackId;
    }

    public InputStream open() throws IOException {
        URLConnection connection = this.location.openConnection();
        connection.setUseCaches(false);
        return connection.getInputStream();
    }

    /** The file as UTF-8 text. */
    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return this.location + " (" + this.sourcePackId + ")";
    }
}
