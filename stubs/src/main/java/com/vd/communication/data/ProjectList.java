/* Stand-in for the maker's library (see README): only what this plug-in calls. */
package com.vd.communication.data;

import java.util.Map;

/** The projects of a server, by id. */
public record ProjectList(Map<Long, String> projects) {
}
