/*
 * Adds nothing to ServiceBinder; it only gives AudioCacheService's binder its own type.
 */
package net.SolsaDex.quranmp3;

/**
 * The binder AudioCacheService returns; clients read it as a ServiceBinder.
 */
public class AudioCacheBinder<S> extends ServiceBinder<S> {

	public AudioCacheBinder(S service) {
		super(service);
	}
}
