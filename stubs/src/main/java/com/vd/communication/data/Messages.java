/* Stand-in for the maker's library (see README): only what this plug-in calls. */
package com.vd.communication.data;

import java.util.List;

/** Messages the server recorded for a project. */
public record Messages(List<String> messages) {
}
