/*
 * Names three URL store states; it carries no XML binding annotations.
 */
package net.alribex.service.memorybot.api;

public enum UrlStoreState {
	running, paused, stopped;
}
