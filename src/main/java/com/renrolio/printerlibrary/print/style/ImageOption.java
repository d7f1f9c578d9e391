package com.renrolio.printerlibrary.print.style;

/**
 * Image settings of a PrintDataModel entry.
 */
public class ImageOption {
}
