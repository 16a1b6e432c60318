/*
 * Lists URL store commands for XML binding; beside the crawl commands it adds clear.
 */
package net.alribex.service.memorybot.api;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "UrlStoreAction")
@XmlEnum
public enum UrlStoreAction {
	start, pause, resume, stop, clear;
}
