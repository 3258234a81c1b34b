/* Stand-in for the maker's library (see README): only what this plug-in calls. */
package com.vd.communication.data;

import java.net.URI;
import java.util.List;

/** The target files a transformation made. */
public record TransformationResult(List<URI> files) {
}
