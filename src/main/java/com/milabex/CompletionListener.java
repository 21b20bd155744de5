package com.milabex;

/**
 * Told when a license query has finished, whatever its outcome.
 */
public interface CompletionListener {

	void onCompleted();
}
