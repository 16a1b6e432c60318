package net.alribex.service.pipe.api;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlType;

/**
 * Content type output by the extraction pipe
 * 
 */
@XmlType(name = "OutputContentsType")
@XmlEnum
public enum OutputContentsType {
    /**
     * Constant names are the XML values; renaming them breaks existing documents.
     */
    contents, annotations
}
