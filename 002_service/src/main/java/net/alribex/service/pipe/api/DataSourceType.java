package net.alribex.service.pipe.api;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Enumeration representing the kind of data consumed by a pipe worker.
 *  (Crawled content vs sources).
 */
@XmlType(name = "DataSourceType")
@XmlEnum
public enum DataSourceType {
    /**
     * Constant names are used as the XML values, so renaming one changes the serialized form.
     */
    content, sources
}
