/*
 * Lists the crawl commands, bound to XML by their constant names.
 */
package net.alribex.service.memorybot.api;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "CrawlAction")
@XmlEnum
public enum CrawlAction {
	start, pause, resume, stop;
}
