package lanlezo;
import java.awt.Rectangle;

class ChartRenderer
{

    /**
     *Draws the grid lines, tick labels, captions and frame of both axes and
     *returns the plot region shrunk by the axis padding.
     **/
    Rectangle drawAxis(PixelCanvas cv, SpriteData s, Rectangle plotRegion, int cellIndices[], int numBands)
    {
        int maxLabelLen = 0;
        int numBands_final = numBands;
        int tickLen = style.fontSize;
        if(tickLen == 0)
            tickLen = 12;
        int bx = plotRegion.x - cv.bounds.x;
        int by = plotRegion.y - cv.bounds.y;
        int areaW = plotRegion.width;
        int areaH = plotRegion.height;
        int borderTop = 0;
        int axisLength = areaH;
        if(s.padY || vertical && numBands == 1 && s.chartType != 5)
            if(vertical && s.chartType != 5)
            {
                borderTop = by + areaH / (2 * numBands_final);
                axisLength = areaH - 2 * (areaH / (2 * numBands_final));
            } else
            {
                borderTop = by + areaH / 10;
                axisLength = areaH - 2 * (areaH / 10);
            }
        else
            borderTop = by;
        boolean auto = s.labelIndex > 0 && s.labelIndex <= rowCount && s.chartType <= 3;
        int tickStart;
        byte textPosition;
        String caption;
        double stride;
        if(!vertical)
        {
            auto = false;
            tickStart = (int)(1.000000001D * (maxValue - baseScale) / stepX);
            boolean hideGrid = s.hideYGrid;
            boolean hideLabels = s.hideYLabels;
            String labelFormat = s.yLabelFormat;
            textPosition = s.yLabelAlign;
            caption = s.yCaption;
            stride = (stepX * (double)axisLength) / (maxValue - baseScale);
        } else
        {
            int baseY = (int)(1.000000001D * (maxRange - minRange) / maxScale);
            boolean hideGrid = s.hideYGrid;
            boolean hideLabels = s.hideYLabels;
            String labelFormat = s.yLabelFormat;
            textPosition = s.yLabelAlign;
            caption = s.yCaption;
            tickStart = baseY;
            stride = (maxScale * (double)axisLength) / (maxRange - minRange);
        }
        int tickEnd = Math.abs(tickStart);
        if(tickEnd > 1000)
            tickEnd = 1000;
        if(stride == 0.0D)
            tickEnd = 0;
        int baseline = (int)((double)(borderTop + axisLength) - (double)tickEnd * stride);
        int gridColor = 0xff000000 | style.yGridColor;
        byte gridStyle = style.yGridStyle;
        byte gridWidth = style.yGridWidth;
        int minorColor = 0xff000000 | style.minorGridColor;
        byte minorStyle = style.minorGridStyle;
        byte minorWidth = style.minorGridWidth;
        if(!s.hideYGrid && s.chartType != 6)
        {
            byte minorTicks = style.yMinorGridCount;
            int x1 = bx;
            int x2 = bx + areaW;
            for(int pos = 0; pos < tickEnd; pos++)
            {
                int i = (int)(baseline + (double)pos * stride + 0.5D);
                for(int mt = 0; mt < minorTicks; mt++)
                {
                    int p = (int)((double)i + ((double)(mt + 1) * stride) / (double)(minorTicks + 1) + 0.5D);
                    if(p < borderTop + axisLength + 1 && p < by + areaH - 1)
                        drawLine(cv, x1, p, x2, p, minorWidth, minorStyle, minorColor);
                }

            }

            for(int pos = 0; pos <= tickEnd; pos++)
            {
                int i = (int)(baseline + (double)pos * stride + 0.5D);
                drawLine(cv, x1, i, x2, i, gridWidth, gridStyle, gridColor);
            }

        }
        if(!s.hideYLabels)
        {
            String labelFormat = s.yLabelFormat;
            if(s.chartType == 6)
                tickEnd = lastRow - firstIndex;
            else
            if(labelFormat.trim().length() == 0)
            {
                // decimals follow the power of ten of the step (2.3025... is ln 10)
                if(!vertical)
                    tickStart = -(int)Math.floor(Math.log(Math.abs(stepX)) / 2.302585092994046D);
                else
                    tickStart = -(int)Math.floor(Math.log(Math.abs(maxScale)) / 2.302585092994046D);
                if(tickStart <= 6 && tickStart >= -5)
                {
                    if(tickStart >= 1)
                    {
                        labelFormat = "0.";
                        for(int gap = 0; gap < tickStart; gap++)
                            labelFormat = labelFormat + "0";

                    } else
                    {
                        labelFormat = "0";
                    }
                } else
                {
                    labelFormat = "0.00E00";
                }
            }
            maxLabelLen = 0;
            for(int pos = 0; pos <= tickEnd; pos++)
            {
                String label;
                if(s.chartType == 6)
                {
                    if(!s.hideYGrid)
                        label = "D" + ValueUtil.intToString(lastRow - pos);
                    else
                        label = textAt(lastRow - pos, 0);
                } else
                if(!auto)
                {
                    double val;
                    if(!vertical)
                        val = baseScale + stepX * (double)pos;
                    else
                        val = minRange + maxScale * (double)(tickEnd - pos);
                    label = ValueUtil.formatWithPattern(labelFormat, val);
                } else
                if(!vertical)
                {
                    if(cellIndices != null)
                        label = textAt(gapWidth, cellIndices[pos]);
                    else
                        label = textAt(gapWidth, pos + bandBase);
                } else
                if(cellIndices != null)
                    label = textAt(gapWidth, cellIndices[tickEnd - pos]);
                else
                    label = textAt(gapWidth, (bandBase + tickEnd) - pos);
                int w = label.length() * tickLen * owner.fontSettings.FontDefWidth200 / 200;
                if(w > maxLabelLen)
                    maxLabelLen = w;
            }

            int lx;
            int ly;
            int xtext;
            int ytext;
            int lh;
            if(s.yAxisPos < 50)
            {
                for(int pos = 0; pos <= tickEnd; pos++)
                {
                    lx = bx + (areaW * s.yAxisPos) / 100 - tickLen / 2;
                    ly = (int)((double)(tickEnd - pos) * stride + (double)baseline - (double)((tickLen + 1) / 2) + 0.5D);
                    String label;
                    if(s.chartType == 6)
                    {
                        ly = (int)((tickEnd - pos) * axisLength / (tickEnd + 1) + baseline + 0.5D * axisLength / (tickEnd + 1) - (tickLen + 1) / 2 + 0.5D);
                        if(!s.hideYGrid)
                            label = "D" + ValueUtil.intToString(lastRow - pos);
                        else
                            label = textAt(lastRow - pos, 0);
                    } else
                    if(!auto)
                    {
                        double val;
                        if(!vertical)
                            val = baseScale + stepX * (double)pos;
                        else
                            val = minRange + maxScale * (double)(tickEnd - pos);
                        label = ValueUtil.formatWithPattern(labelFormat, val);
                    } else
                    if(!vertical)
                    {
                        if(cellIndices != null)
                            label = textAt(gapWidth, cellIndices[pos]);
                        else
                            label = textAt(gapWidth, pos + bandBase);
                    } else
                    if(cellIndices != null)
                        label = textAt(gapWidth, cellIndices[tickEnd - pos]);
                    else
                        label = textAt(gapWidth, (bandBase + tickEnd) - pos);
                    lx -= maxLabelLen;
                    lh = maxLabelLen;
                    Rectangle lb = new Rectangle(lx, cv.height / 2, maxLabelLen, 1);
                    lb = renderLabel(cv, label, tickLen, false, textPosition, lx, ly, lh, false);
                    bounds.add(lb);
                }

                if(s.chartType != 6)
                {
                    xtext = bx + (areaW * s.yAxisPos) / 100;
                    ytext = xtext - tickLen / 3;
                    for(int pos = 0; pos <= tickEnd; pos++)
                    {
                        int i = (int)(baseline + (double)pos * stride + 0.5D);
                        drawLine(cv, ytext, i, xtext, i, gridWidth, gridStyle, gridColor);
                    }

                    int axisColor = 0xff000000 | style.axisColor;
                    byte axisStyle = style.axisStyle;
                    drawLine(cv, xtext, borderTop, xtext, borderTop + axisLength, style.axisWidth, axisStyle, axisColor);
                }
            } else
            {
                for(int pos = 0; pos <= tickEnd; pos++)
                {
                    lx = bx + (areaW * s.yAxisPos) / 100 + tickLen / 2;
                    ly = (int)((double)(tickEnd - pos) * stride + (double)baseline - (double)((tickLen + 1) / 2) + 0.5D);
                    String label;
                    if(s.chartType == 6)
                    {
                        ly = (int)((tickEnd - pos) * axisLength / (tickEnd + 1) + baseline + 0.5D * axisLength / (tickEnd + 1) - (tickLen + 1) / 2 + 0.5D);
                        if(!s.hideYGrid)
                            label = "D" + ValueUtil.intToString(lastRow - pos);
                        else
                            label = textAt(lastRow - pos, 0);
                    } else
                    if(!auto)
                    {
                        double val;
                        if(!vertical)
                            val = baseScale + stepX * (double)pos;
                        else
                            val = minRange + maxScale * (double)(tickEnd - pos);
                        label = ValueUtil.formatWithPattern(labelFormat, val);
                    } else
                    if(!vertical)
                    {
                        if(cellIndices != null)
                            label = textAt(gapWidth, cellIndices[pos]);
                        else
                            label = textAt(gapWidth, pos + bandBase);
                    } else
                    if(cellIndices != null)
                        label = textAt(gapWidth, cellIndices[tickEnd - pos]);
                    else
                        label = textAt(gapWidth, (bandBase + tickEnd) - pos);
                    Rectangle lb = renderLabel(cv, label, tickLen, false, textPosition, lx, ly, maxLabelLen, false);
                    bounds.add(lb);
                }

                if(s.chartType != 6)
                {
                    xtext = bx + (areaW * s.yAxisPos) / 100;
                    ytext = xtext + tickLen / 3;
                    for(int pos = 0; pos <= tickEnd; pos++)
                    {
                        int i = (int)(baseline + (double)pos * stride + 0.5D);
                        drawLine(cv, xtext, i, ytext, i, gridWidth, gridStyle, gridColor);
                    }

                    int axisColor = 0xff000000 | style.axisColor;
                    byte axisStyle = style.axisStyle;
                    drawLine(cv, xtext, borderTop, xtext, borderTop + axisLength, style.axisWidth, axisStyle, axisColor);
                }
            }
        }
        if(caption.trim().length() != 0)
        {
            String label = caption;
            int xtext = bx + (areaW * s.yAxisPos) / 100;
            int ytext;
            if(s.yAxisPos < 50)
            {
                ytext = xtext - style.frameWidth;
                if(!s.hideYLabels)
                    ytext -= maxLabelLen + tickLen / 2;
            } else
            {
                ytext = xtext + style.frameWidth;
                if(!s.hideYLabels)
                    ytext += maxLabelLen + tickLen;
            }
            byte labelOffset = s.yCaptionSize;
            if(labelOffset == 0)
                labelOffset = 12;
            if(s.yAxisPos < 50)
                ytext -= (labelOffset * 3) / 2;
            Rectangle lbl = renderLabel(cv, label, labelOffset, true, 1, ytext, by, areaH, false);
            lbl.y = (lbl.y + lbl.height) / 2;
            lbl.height = 1;
            bounds.add(lbl);
        }
        int labelHeight = style.fontSize;
        if(labelHeight == 0)
            labelHeight = 12;
        int adjusted = bx;
        int adjustedLength = areaW;
        if(s.padX)
        {
            if(s.chartType == 6)
            {
                adjusted = bx + areaW / (2 * (numBands_final + 1));
                adjustedLength = areaW - 2 * (areaW / (2 * (numBands_final + 1)));
            } else
            if(s.chartType != 5)
            {
                adjusted = bx + areaW / (2 * numBands_final);
                adjustedLength = areaW - 2 * (areaW / (2 * numBands_final));
            } else
            {
                adjusted = bx + areaW / 10;
                adjustedLength = areaW - 2 * (areaW / 10);
            }
        } else
        if(!vertical && numBands_final == 1 && s.chartType < 5)
        {
            adjusted = bx + areaW / 2;
            adjustedLength = areaW - 2 * (areaW / 2);
        }
        if(s.padY)
        {
            if(vertical)
                axisLength = areaH - 2 * (areaH / (2 * numBands_final));
            else
                axisLength = areaH - 2 * (areaH / 10);
        } else
        if(vertical && numBands_final == 1 && s.chartType < 5)
            axisLength = areaH - 2 * (areaH / 2);
        auto = s.labelIndex > 0 && s.labelIndex <= rowCount && s.chartType <= 3;
        boolean inverted = false;
        boolean hideGrid;
        boolean hideLabels;
        if(!vertical)
        {
            int baseX;
            double maxX;
            baseX = (int)(1.000000001D * (maxRange - minRange) / maxScale);
            hideGrid = s.hideXGrid;
            hideLabels = s.hideXLabels;
            String labelFormat = s.xLabelFormat;
            textPosition = s.xLabelAlign;
            caption = s.xCaption;
            maxX = (maxScale * (double)adjustedLength) / (maxRange - minRange);
            if(numBands_final > 1)
                scale = (double)adjustedLength / (maxRange - minRange);
            else
                scale = (double)areaW / (2D * (maxRange - minRange));
            tickStart = baseX;
            stride = maxX;
        } else
        {
            int baseY;
            double maxY;
            auto = false;
            baseY = (int)(1.000000001D * (maxValue - baseScale) / stepX);
            hideGrid = s.hideXGrid;
            hideLabels = s.hideXLabels;
            String labelFormat = s.xLabelFormat;
            textPosition = s.xLabelAlign;
            caption = s.xCaption;
            maxY = (stepX * (double)adjustedLength) / (maxValue - baseScale);
            if(numBands_final > 1)
                scale = (double)axisLength / (maxRange - minRange);
            else
                scale = (double)areaH / (2D * (maxRange - minRange));
            tickStart = baseY;
            stride = maxY;
        }
        tickEnd = Math.abs(tickStart);
        if(tickEnd > 1000)
            tickEnd = 1000;
        if(stride == 0.0D)
            tickEnd = 0;
        int xGridColor = 0xff000000 | style.xGridColor;
        byte xGridStyle = style.xGridStyle;
        byte xGridWidth = style.xGridWidth;
        if(!hideGrid)
        {
            byte minorTicks = style.xMinorGridCount;
            int y1 = by;
            int y2 = by + areaH;
            for(int pos = 0; pos < tickEnd + 1; pos++)
            {
                int i = (int)((double)pos * stride + (double)adjusted + 0.5D);
                for(int mt = 0; mt < minorTicks; mt++)
                {
                    int p = (int)((double)i + ((double)(mt + 1) * stride) / (double)(minorTicks + 1) + 0.5D);
                    if(p < adjusted + adjustedLength + 1 && p < bx + areaW - 1)
                        drawLine(cv, p, y1, p, y2, minorWidth, minorStyle, minorColor);
                }

            }

            for(int pos = 0; pos <= tickEnd; pos++)
            {
                int i = (int)((double)pos * stride + (double)adjusted + 0.5D);
                drawLine(cv, i, y1, i, y2, xGridWidth, xGridStyle, xGridColor);
            }

        }
        if(!hideLabels)
        {
            String labelFormat = s.xLabelFormat;
            if(labelFormat.trim().length() == 0)
            {
                // decimals follow the power of ten of the step (2.3025... is ln 10)
                if(!vertical)
                    tickStart = -(int)Math.floor(Math.log(Math.abs(maxScale)) / 2.302585092994046D);
                else
                    tickStart = -(int)Math.floor(Math.log(Math.abs(stepX)) / 2.302585092994046D);
                if(tickStart <= 6 && tickStart >= -5)
                {
                    if(tickStart >= 1)
                    {
                        labelFormat = "0.";
                        for(int gap = 0; gap < tickStart; gap++)
                            labelFormat = labelFormat + "0";

                    } else
                    {
                        labelFormat = "0";
                    }
                } else
                {
                    labelFormat = "0.00E00";
                }
            }
            maxLabelLen = 0;
            for(int pos = 0; pos <= tickEnd; pos++)
            {
                String label;
                if(!auto)
                {
                    double val;
                    if(!vertical)
                        val = minRange + maxScale * (double)pos;
                    else
                        val = baseScale + stepX * (double)pos;
                    label = ValueUtil.formatWithPattern(labelFormat, val);
                } else
                {
                    if(!vertical)
                    {
                        if(cellIndices != null)
                            label = textAt(gapWidth, cellIndices[(int)((double)pos * maxScale)]);
                        else
                            label = textAt(gapWidth, (int)((double)pos * maxScale + (double)bandBase));
                    } else
                    if(cellIndices != null)
                        label = textAt(gapWidth, cellIndices[(int)((double)pos * stepX)]);
                    else
                        label = textAt(gapWidth, (int)((double)pos * stepX + (double)bandBase));
                    if(ValueUtil.isNumeric(label))
                        label = ValueUtil.formatWithPattern(labelFormat, ValueUtil.parseNumber(label));
                }
                int w = label.length() * labelHeight * owner.fontSettings.FontDefWidth200 / 200;
                if(w > maxLabelLen)
                    maxLabelLen = w;
            }

            // labels wider than a tick step are drawn rotated
            inverted = (double)maxLabelLen > stride;
            String label;
            int xtext;
            if(s.xAxisPos < 50)
            {
                for(int pos = 0; pos <= tickEnd; pos++)
                {
                    if(!auto)
                    {
                        double val;
                        if(!vertical)
                            val = minRange + maxScale * (double)pos;
                        else
                            val = baseScale + stepX * (double)pos;
                        label = ValueUtil.formatWithPattern(labelFormat, val);
                    } else
                    {
                        if(!vertical)
                        {
                            if(cellIndices != null)
                                label = textAt(gapWidth, cellIndices[(int)((double)pos * maxScale)]);
                            else
                                label = textAt(gapWidth, (int)((double)pos * maxScale + (double)bandBase));
                        } else
                        if(cellIndices != null)
                            label = textAt(gapWidth, cellIndices[(int)((double)pos * stepX)]);
                        else
                            label = textAt(gapWidth, (int)((double)pos * stepX + (double)bandBase));
                        if(ValueUtil.isNumeric(label))
                            label = ValueUtil.formatWithPattern(labelFormat, ValueUtil.parseNumber(label));
                    }
                    int w = label.length() * labelHeight * owner.fontSettings.FontDefWidth200 / 200;
                    if(inverted)
                    {
                        xtext = by + areaH - (areaH * s.xAxisPos) / 100 + labelHeight / 2;
                        Rectangle lb = renderLabel(cv, label, labelHeight, true, -1, (int)((double)pos * stride + (double)adjusted + 0.5D - (double)(labelHeight / 2)), xtext, w, false);
                        bounds.add(lb);
                    } else
                    {
                        xtext = by + areaH - (areaH * s.xAxisPos) / 100 + labelHeight / 2;
                        int ytext = (int)((double)pos * stride + (double)adjusted + 0.5D);
                        int dy = 0;
                        if(textPosition == 1)
                            dy = w / 2;
                        else
                        if(textPosition == 0)
                            dy = w;
                        Rectangle lb = renderLabel(cv, label, labelHeight, false, textPosition, ytext - dy, xtext, w, false);
                        bounds.add(lb);
                    }
                }

                xtext = by + areaH - (areaH * s.xAxisPos) / 100;
                int ytext = xtext + labelHeight / 3;
                for(int pos = 0; pos <= tickEnd; pos++)
                {
                    int i = (int)((double)pos * stride + (double)adjusted + 0.5D);
                    drawLine(cv, i, xtext, i, ytext, xGridWidth, xGridStyle, xGridColor);
                }

                int axisColor = 0xff000000 | style.axisColor;
                byte axisStyle = style.axisStyle;
                drawLine(cv, adjusted, xtext, adjusted + adjustedLength, xtext, style.axisWidth, axisStyle, axisColor);
            } else
            {
                for(int pos = 0; pos <= tickEnd; pos++)
                {
                    if(!auto)
                    {
                        double val;
                        if(!vertical)
                            val = minRange + maxScale * (double)pos;
                        else
                            val = baseScale + stepX * (double)pos;
                        label = ValueUtil.formatWithPattern(labelFormat, val);
                    } else
                    {
                        if(!vertical)
                        {
                            if(cellIndices != null)
                                label = textAt(gapWidth, cellIndices[(int)((double)pos * maxScale)]);
                            else
                                label = textAt(gapWidth, (int)((double)pos * maxScale + (double)bandBase));
                        } else
                        if(cellIndices != null)
                            label = textAt(gapWidth, cellIndices[(int)((double)pos * stepX)]);
                        else
                            label = textAt(gapWidth, (int)((double)pos * stepX + (double)bandBase));
                        if(ValueUtil.isNumeric(label))
                            label = ValueUtil.formatWithPattern(labelFormat, ValueUtil.parseNumber(label));
                    }
                    int w = label.length() * labelHeight * owner.fontSettings.FontDefWidth200 / 200;
                    if(inverted)
                    {
                        xtext = by + areaH - (areaH * s.xAxisPos) / 100 + ((labelHeight / 2) * -1 - maxLabelLen);
                        Rectangle lb = renderLabel(cv, label, labelHeight, true, -1, (int)((double)pos * stride + (double)adjusted + 0.5D - (double)(labelHeight / 2)), xtext, w, false);
                        bounds.add(lb);
                    } else
                    {
                        xtext = (int)((double)(by + areaH - (areaH * s.xAxisPos) / 100) - 1.6D * (double)labelHeight);
                        int ytext = (int)((double)pos * stride + (double)adjusted + 0.5D);
                        int dy = 0;
                        if(textPosition == 1)
                            dy = w / 2;
                        else
                        if(textPosition == 0)
                            dy = w;
                        Rectangle lb = renderLabel(cv, label, labelHeight, false, textPosition, ytext - dy, xtext, w, false);
                        bounds.add(lb);
                    }
                }

                xtext = by + areaH - (areaH * s.xAxisPos) / 100;
                int ytext = xtext - labelHeight / 3;
                for(int pos = 0; pos <= tickEnd; pos++)
                {
                    int i = (int)((double)pos * stride + (double)adjusted + 0.5D);
                    drawLine(cv, i, ytext, i, xtext, xGridWidth, xGridStyle, xGridColor);
                }

                int axisColor = 0xff000000 | style.axisColor;
                byte axisStyle = style.axisStyle;
                drawLine(cv, adjusted, xtext, adjusted + adjustedLength, xtext, style.axisWidth, axisStyle, axisColor);
            }
        }
        if(caption.trim().length() != 0)
        {
            String label = caption;
            int xtext = by + areaH - (areaH * s.xAxisPos) / 100;
            int ytext;
            if(s.xAxisPos < 50)
            {
                ytext = xtext + (style.frameWidth + labelHeight / 2);
                if(!s.hideXLabels)
                    if(inverted)
                        ytext += maxLabelLen + labelHeight / 2;
                    else
                        ytext += (labelHeight * 3) / 2;
            } else
            {
                ytext = xtext - (style.frameWidth + labelHeight / 2);
                if(!s.hideXLabels)
                    if(inverted)
                        ytext -= maxLabelLen + labelHeight / 2;
                    else
                        ytext -= (labelHeight * 3) / 2;
            }
            byte labelOffset = s.xCaptionSize;
            if(labelOffset == 0)
                labelOffset = 12;
            if(s.xAxisPos >= 50)
                ytext -= labelOffset;
            Rectangle lbl = renderLabel(cv, label, labelOffset, false, 1, bx, ytext, areaW, false);
            lbl.x = (lbl.x + lbl.width) / 2;
            lbl.width = 1;
            bounds.add(lbl);
        }
        int frameColor = 0xff000000 | style.frameColor;
        byte frameStyle = style.frameStyle;
        byte frameWidth = style.frameWidth;
        if(frameWidth <= 0)
            frameWidth = 1;
        if(!s.hideYGrid)
        {
            int x1 = bx - frameWidth / 2;
            int x2 = bx + areaW + (frameWidth - 1) / 2;
            drawLine(cv, x1, by, x2, by, frameWidth, frameStyle, frameColor);
            drawLine(cv, x1, by + areaH, x2, by + areaH, frameWidth, frameStyle, frameColor);
        }
        if(!s.hideXGrid)
        {
            int y1 = by - frameWidth / 2;
            int y2 = by + areaH + (frameWidth - 1) / 2;
            drawLine(cv, bx, y1, bx, y2, frameWidth, frameStyle, frameColor);
            drawLine(cv, bx + areaW, y1, bx + areaW, y2, frameWidth, frameStyle, frameColor);
        }
        if(s.padX)
        {
            if(s.chartType == 6)
            {
                plotRegion.x += plotRegion.width / (2 * (numBands_final + 1));
                plotRegion.width -= 2 * plotRegion.width / (2 * (numBands_final + 1));
            } else
            if(s.chartType != 5)
            {
                plotRegion.x += plotRegion.width / (2 * numBands_final);
                plotRegion.width -= 2 * plotRegion.width / (2 * numBands_final);
            } else
            {
                plotRegion.x += plotRegion.width / 10;
                plotRegion.width -= 2 * plotRegion.width / 10;
            }
        } else
        if(!vertical && numBands_final == 1 && s.chartType < 5)
        {
            plotRegion.x += plotRegion.width / 2;
            if(s.chartType != 2)
                plotRegion.width -= 2 * plotRegion.width / 2;
        }
        if(s.padY)
        {
            if(vertical)
            {
                plotRegion.y += plotRegion.height / (2 * numBands_final);
                plotRegion.height -= 2 * plotRegion.height / (2 * numBands_final);
            } else
            {
                plotRegion.y += plotRegion.height / 10;
                plotRegion.height -= 2 * plotRegion.height / 10;
            }
        } else
        if(vertical && numBands_final == 1 && s.chartType < 5)
        {
            plotRegion.y += plotRegion.height / 2;
            if(s.chartType != 2)
                plotRegion.height -= 2 * plotRegion.height / 2;
        }
        if(plotRegion.width <= 0)
        {
            plotRegion.x--;
            plotRegion.width = 2;
        }
        if(plotRegion.height <= 0)
        {
            plotRegion.y--;
            plotRegion.height = 2;
        }
        return plotRegion;
    }

    SimObject owner;
    String cell[];
    int rowCount;
    SettingsRecord style;
    SpriteData cellKinds[];
    double minRange;
    double maxRange;
    double maxScale;
    double baseScale;
    double maxValue;
    double stepX;
    boolean vertical;
    int bandBase;
    int firstIndex;
    int lastRow;
    int gapWidth;
    int edgeState = 0;
    double scale = 1.0D;
    Rectangle bounds;



}
