/*
 * Collects boxes with their laid-out bounds, then render draws each box's CSS outline outside
 * those bounds through CSSRenderer.drawBorderLine. Callers add boxes with addBox, call render, and
 * reset the list with clear; the list is not emptied by rendering. For each side, a length-style
 * property selects a full line, nothing, or partial segments. Segment length is a percentage of
 * the box width or height, or an absolute value. The outline extends beyond the bounds by the
 * outline width on every side.
 */
package oracle.jdevimpl.webapp.view.renderer;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.util.LinkedList;

import oracle.jdevimpl.webapp.model.css.CSSValues;
import oracle.jdevimpl.webapp.model.css.dom.KeywordConstants;
import oracle.jdevimpl.webapp.model.css.dom.KeywordValue;
import oracle.jdevimpl.webapp.model.css.dom.OCSSPrimitiveValue;
import oracle.jdevimpl.webapp.view.box.Box;
import oracle.jdevimpl.webapp.view.box.BoxAttrHelper;
import oracle.jdevimpl.webapp.view.box.BoxAttributes;

public class OutlineRenderer {
    /**
     * The constructor stores the passed Rectangle itself, not a copy, so any change the caller
     * makes to it after addBox shows up at render time.
     */
    private static class BoxData {
        private final Box box;
        private final Rectangle bounds;

        private BoxData(Box box, Rectangle bounds) {
            this.box = box;
            this.bounds = bounds;
        }
    }

    /**
     * Boxes are kept in insertion order and duplicates are allowed. render walks them in that
     * order, so a later box's outline paints over an earlier one where they overlap.
     */
    private LinkedList<BoxData> boxes = new LinkedList<BoxData>();
    private CSSRenderer _mCSSRenderer;

    public OutlineRenderer(CSSRenderer cssRenderer) {
        super();
        _mCSSRenderer = cssRenderer;
    }

    public void addBox(Box b, Rectangle bounds) {
        boxes.add(new BoxData(b, bounds));
    }

    public void clear() {
        boxes.clear();
    }

    /**
     * g must be a Graphics2D, otherwise the cast throws ClassCastException. Boxes whose outline
     * style is none are skipped entirely.
     */
    public void render(Graphics g) {

        Graphics2D _2dGraphics = (Graphics2D) g;
        for (BoxData boxData : boxes) {
            Box box = boxData.box;
            BoxAttributes boxAttr = box.getBoxAttributes();
            KeywordValue style = BoxAttrHelper.getOutlineStyle(boxAttr);

            // The keyword comparisons here and below use ==, so they rely on the helpers returning
            // the shared constant instances.
            if (style == KeywordConstants.V_NONE) {
                continue;
            }

            int lineWidth = BoxAttrHelper.getOutlineWidth(boxAttr);
            Color color = BoxAttrHelper.getOutlineColor(boxAttr);

            // With no outline color set, the box's own color is used.
            if (color == null) {
                color = BoxAttrHelper.getColor(boxAttr);
            }

            boolean invertColors = BoxAttrHelper.isOutlineInverted(boxAttr);

            //  full left & right outlines are shortened only when inverting colors
            int shortenLine = (invertColors ? lineWidth : 0); 

            Rectangle bounds = boxData.bounds;

            // The outer rectangle grows by lineWidth on each side: bounds (10,20,50,30) with
            // lineWidth 2 gives startX 8, endX 62, startY 18, endY 52, so a full top line is 54
            // wide.
            int startX = bounds.x - lineWidth;
            int endX = bounds.x + bounds.width + lineWidth;
            int startY = bounds.y - lineWidth;
            int endY = bounds.y + bounds.height + lineWidth;

            CSSValues cssValues = BoxAttrHelper.getCSSValues(boxAttr);

            // Top
            if (bounds.y > 0) {
                // The property value is cast to KeywordValue; a value of another type here would
                // throw ClassCastException.
                KeywordValue lineLengthStyle =
                    (KeywordValue)cssValues.getCSSProperty("outline-top-length-style");
                if (lineLengthStyle == KeywordConstants.V_FULL) {
                    _mCSSRenderer.drawBorderLine(_2dGraphics, startX, startY,
                                                 endX - startX, 0, lineWidth,
                                                 invertColors, color, style,
                                                 (short) 1, 0, 0);
                } else if (lineLengthStyle != KeywordConstants.V_NONE) {
                    OCSSPrimitiveValue lineLength =
                        (OCSSPrimitiveValue)cssValues.getCSSProperty("outline-top-length");

                    float length = 0;

                    // type 2 is a percentage of the box size
                    if (lineLength.getPrimitiveType() == 2) {
                        length =
                                lineLength.getFloatValue() * bounds.width / 100;
                    } else {
                        // Any type other than a percentage is converted through getFloatValue with
                        // the fixed argument shown, so it does not depend on the box size.
                        length =
                                lineLength.getFloatValue((short) 26);
                    }

                    // Negative lengths are made positive and fractions truncated, then the result
                    // is capped at the outer span. With width 50 and lineWidth 2 the span is 54,
                    // so 150 percent (75) is drawn as 54.
                    int len = (int)Math.abs(length);
                    len = Math.min(len, endX - startX);

                    if (lineLengthStyle == KeywordConstants.V_MIDDLE) {
                        // This centers the segment on the box width. With width 50 and len 10 it
                        // starts at bounds.x+20, which is also the centre of the span including the
                        // outline.
                        _mCSSRenderer.drawBorderLine(_2dGraphics,
                                                     bounds.x + (bounds.width -
                                                               len +
                                                               1) / 2,
                                                     startY, len, 0, lineWidth,
                                                     invertColors, color,
                                                     style,
                                                     (short) 1, 0,
                                                     0);
                    }

                    // START anchors the segment at the outer left corner, END at the outer right
                    // corner. BOTH draws both segments, which overlap when twice len exceeds the
                    // span.
                    if ((lineLengthStyle == KeywordConstants.V_START) ||
                        (lineLengthStyle == KeywordConstants.V_BOTH)) {
                        _mCSSRenderer.drawBorderLine(_2dGraphics, startX,
                                                     startY, len, 0, lineWidth,
                                                     invertColors, color,
                                                     style,
                                                     (short) 1, 0,
                                                     0);
                    }

                    if ((lineLengthStyle == KeywordConstants.V_END) ||
                        (lineLengthStyle == KeywordConstants.V_BOTH)) {
                        // Starting at endX - len makes the segment end exactly at the outer right
                        // edge.
                        _mCSSRenderer.drawBorderLine(_2dGraphics, endX - len,
                                                     startY, len, 0, lineWidth,
                                                     invertColors, color,
                                                     style,
                                                     (short) 1, 0,
                                                     0);
                    }
                }
            }

            // Bottom
            KeywordValue lineLengthStyle =
                (KeywordValue)cssValues.getCSSProperty("outline-bottom-length-style");

            // Unlike the top, the bottom side has no position check, so it is drawn even for a box
            // at y 0. Its vertical position is endY - lineWidth rather than endY.
            if (lineLengthStyle == KeywordConstants.V_FULL) {
                // The bottom line is drawn at endY - lineWidth. The partial segments below use
                // the same position.
                _mCSSRenderer.drawBorderLine(_2dGraphics, startX,
                                             endY - lineWidth, endX - startX, 0,
                                             lineWidth, invertColors, color,
                                             style, (short) 2, 0, 0);
            } else if (lineLengthStyle != KeywordConstants.V_NONE) {
                OCSSPrimitiveValue lineLength =
                    (OCSSPrimitiveValue)cssValues.getCSSProperty("outline-bottom-length");

                float length = 0;
                // Percentages on horizontal sides use bounds.width, matching the top side.
                if (lineLength.getPrimitiveType() == 2) {
                    length = lineLength.getFloatValue() * bounds.width / 100;
                } else {
                    length =
                            lineLength.getFloatValue((short) 26);
                }

                // As on the top, the length is made positive and capped at the outer width endX -
                // startX.
                int len = (int)Math.abs(length);
                len = Math.min(len, endX - startX);

                if (lineLengthStyle == KeywordConstants.V_MIDDLE) {
                    _mCSSRenderer.drawBorderLine(_2dGraphics,
                                                 bounds.x + (bounds.width -
                                                           len +
                                                           1) / 2, endY - lineWidth, len,
                                                 0, lineWidth, invertColors,
                                                 color, style,
                                                 (short) 2, 0,
                                                 0);
                }

                if ((lineLengthStyle == KeywordConstants.V_START) ||
                    (lineLengthStyle == KeywordConstants.V_BOTH)) {
                    // Both partial bottom segments share the full line's vertical position, so
                    // they line up with it.
                    _mCSSRenderer.drawBorderLine(_2dGraphics, startX, endY - lineWidth,
                                                 len, 0, lineWidth,
                                                 invertColors, color, style,
                                                 (short) 2, 0,
                                                 0);
                }

                if ((lineLengthStyle == KeywordConstants.V_END) ||
                    (lineLengthStyle == KeywordConstants.V_BOTH)) {
                    _mCSSRenderer.drawBorderLine(_2dGraphics, endX - len, endY - lineWidth,
                                                 len, 0, lineWidth,
                                                 invertColors, color, style,
                                                 (short) 2, 0,
                                                 0);
                }
            }

            // Left
            if (bounds.x > 0) {
                // The left outline is drawn only when bounds.x > 0; a box at x 0 gets no left side
                // at all.
                KeywordValue lineLengthStyle1 =
                    (KeywordValue)cssValues.getCSSProperty("outline-left-length-style");
                if (lineLengthStyle1 == KeywordConstants.V_FULL) {
                    // When inverting, shortenLine trims lineWidth from each end. With bounds
                    // (10,20,50,30) and lineWidth 2, the line starts at y 20 with height 30, so it
                    // spans only the box's own height instead of 34.
                    _mCSSRenderer.drawBorderLine(_2dGraphics, startX,
                                                 startY + shortenLine, 0,
                                                 endY - startY - 2 * shortenLine, lineWidth,
                                                 invertColors, color, style,
                                                 (short) 4, 0, 0);
                } else if (lineLengthStyle1 != KeywordConstants.V_NONE) {
                    OCSSPrimitiveValue lineLength =
                        (OCSSPrimitiveValue)cssValues.getCSSProperty("outline-left-length");

                    float length = 0;
                    if (lineLength.getPrimitiveType() == 2) {
                        // Vertical sides take percentages of bounds.height, so 50 percent of a
                        // 30-high box gives 15.
                        length = lineLength.getFloatValue() * bounds.height /
                            100;
                    } else {
                        length =
                                lineLength.getFloatValue((short) 26);
                    }

                    int len = (int)Math.abs(length);
                    // Vertical segments are capped at the outer height endY - startY.
                    len = Math.min(len, endY - startY);

                    if ((lineLengthStyle1 == KeywordConstants.V_START) ||
                        (lineLengthStyle1 == KeywordConstants.V_BOTH)) {
                        // Partial left segments start at startY and are not shortened, even when
                        // colors are inverted.
                        _mCSSRenderer.drawBorderLine(_2dGraphics, startX,
                                                     startY, 0, len, lineWidth,
                                                     invertColors, color, style,
                                                     (short) 4, 0,
                                                     0);
                    }

                    if ((lineLengthStyle1 == KeywordConstants.V_END) ||
                        (lineLengthStyle1 == KeywordConstants.V_BOTH)) {
                        // Starting at endY - len makes the segment end exactly at the outer bottom
                        // edge.
                        _mCSSRenderer.drawBorderLine(_2dGraphics, startX,
                                                     endY - len, 0, len,
                                                     lineWidth, invertColors,
                                                     color, style,
                                                     (short) 4, 0,
                                                     0);
                    }
                }
            }

            // Right
            KeywordValue lineLengthStyle1 =
                (KeywordValue)cssValues.getCSSProperty("outline-right-length-style");

            // The right side, like the bottom, is drawn at any x position. Its full line uses the
            // same inversion shortening as the left.
            if (lineLengthStyle1 == KeywordConstants.V_FULL) {
                // The full right line is drawn at endX - lineWidth, and the partial segments below
                // use the same position.
                _mCSSRenderer.drawBorderLine(_2dGraphics, endX - lineWidth,
                                             startY + shortenLine, 0,
                                             endY - startY - 2 * shortenLine, lineWidth,
                                             invertColors, color, style,
                                             (short) 8, 0, 0);
            } else if (lineLengthStyle1 != KeywordConstants.V_NONE) {
                OCSSPrimitiveValue lineLength =
                    (OCSSPrimitiveValue)cssValues.getCSSProperty("outline-right-length");

                float length = 0;
                if (lineLength.getPrimitiveType() == 2) {
                    // As on the left, percentages here are taken of bounds.height.
                    length = lineLength.getFloatValue() * bounds.height / 100;
                } else {
                    length = lineLength.getFloatValue((short) 26);
                }

                int len = (int)Math.abs(length);
                len = Math.min(len, endY - startY);

                if ((lineLengthStyle1 == KeywordConstants.V_START) ||
                    (lineLengthStyle1 == KeywordConstants.V_BOTH)) {
                    // Partial right segments sit at endX - lineWidth, the same x as the full right
                    // line.
                    _mCSSRenderer.drawBorderLine(_2dGraphics, endX - lineWidth, startY, 0,
                                                 len, lineWidth, invertColors,
                                                 color, style,
                                                 (short) 8, 0, 0);
                }

                if ((lineLengthStyle1 == KeywordConstants.V_END) ||
                    (lineLengthStyle1 == KeywordConstants.V_BOTH)) {
                    // The END segment ends exactly at endY, the outer bottom edge.
                    _mCSSRenderer.drawBorderLine(_2dGraphics, endX - lineWidth, endY - len,
                                                 0, len, lineWidth,
                                                 invertColors, color, style,
                                                 (short) 8, 0, 0);
                }
            }
        }
    }
}
