/*
 * Describes one dashboard widget: display type, colours, texts, a size, a single value with a
 * percentage, chart arrays and an optional CertificateSearch. String constants hold the allowed
 * type and colour values.
 */
package com.misario.pki.certman.model.dashboard;

import com.misario.pki.certman.model.certs.CertificateSearch;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@Setter
@Getter
@NoArgsConstructor
public class DashboardWidget {

    /**
     * Public static and not final, like the colour constants below; the type field takes one of
     * these strings.
     */
    public static String WIDGET_TYPE_VALUE =  "value";
    public static String WIDGET_TYPE_BAR_CHART =  "bar";
    public static String WIDGET_TYPE_DOUGHNUT_CHART =  "doughnut";
    public static String WIDGET_TYPE_PIE_CHART =  "pie";
    public static String WIDGET_TYPE_LINE_CHART =  "line";

    public static String WIDGET_COLOUR_NONE =  "none";
    public static String WIDGET_COLOUR_INFO =  "info";
    public static String WIDGET_COLOUR_SUCCESS =  "success";
    public static String WIDGET_COLOUR_DANGER =  "danger";
    public static String WIDGET_COLOUR_PRIMARY =  "primary";

    String name;
    /**
     * Defaults give a value widget with a success-coloured progress bar and no colour of its own.
     */
    String type = WIDGET_TYPE_VALUE;
    String progressColour = WIDGET_COLOUR_SUCCESS;
    String colour = WIDGET_COLOUR_NONE;
    String displayText;
    String helperText;
    /**
     * Starts at 3; nothing in this class limits the range.
     */
    int size = 3;
    int value;
    int percentage;
    /**
     * Points and labels are separate arrays, and nothing here checks that their lengths match.
     */
    int [] dataPoints;
    String [] dataLabels;
    String otherDataAsB64;
    /**
     * An optional search carried with the widget; it stays null unless set.
     */
    CertificateSearch search;

}
