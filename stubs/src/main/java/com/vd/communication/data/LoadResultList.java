/* Stand-in for the maker's library (see README): only what this plug-in calls. */
package com.vd.communication.data;

import java.util.List;

/** The model elements a load took in. */
public record LoadResultList(List<String> loaded) {
}
