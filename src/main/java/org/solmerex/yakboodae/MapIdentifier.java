/*
 * Value key for one map frame; its equality, hash and string form all come from one
 * underscore-joined string of its four fields.
 */
package org.solmerex.yakboodae;

/**
 * Names one map frame by source, domain, variable and the frame's absolute time; the key of
 * MapMgr's in-memory cache, and through toString the file name in its file cache.
 */
public class MapIdentifier {

	final String source;
	final Domain domain;
	final Variable v;
	final long time;

	public MapIdentifier(String source, Domain domain, Variable v, long time) {
		this.source = source;
		this.domain = domain;
		this.v = v;
		this.time = time;
	}

	@Override
	public boolean equals(Object o) {
		// Comparing the strings keeps equals consistent with hashCode, since both read the same
		// joined string.
		return o instanceof MapIdentifier && toString().equals(o.toString());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		// Joins the fields with underscores, e.g. source Flymet and time 1000 give
		// Flymet_<domain>_<variable>_1000.
		return source + "_" + domain + "_" + v + "_" + time;
	}
}
