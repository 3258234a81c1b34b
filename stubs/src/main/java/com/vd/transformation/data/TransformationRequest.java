/* Stand-in for the maker's library (see README): only what this plug-in calls. */
package com.vd.transformation.data;

import java.util.Map;

/** Arguments handed to the template scripts of a transformation. */
public record TransformationRequest(Map<String, String> arguments) {
}
