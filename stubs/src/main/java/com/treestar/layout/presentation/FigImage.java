// Stand-in of the host's plug-in API, not the host itself: an image on a layout.
package com.treestar.layout.presentation;

import java.awt.Point;
import java.net.URL;

public class FigImage extends Fig {

    private final URL url;

    public FigImage(Point location, URL url) {
        super(location, null);
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }
}
