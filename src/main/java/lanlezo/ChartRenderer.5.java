package lanlezo;
import java.awt.Rectangle;

class ChartRenderer {
    AppHost rootHost;
    String[] labels;
    CellSpec[] cells;
    double scale;
    boolean vertical;
    boolean active;
    int count;

    // -----------------------------------------------------------------------
    // Polylines / segments / markers with scanline fill and marker stamping.
    // -----------------------------------------------------------------------

    void drawPolyline(PixelCanvas chart, PointSet polyData, CellSpec cell, int datasetIdx, int yAxisIdx) {
        int style = cell.gotoMode;
        int thickness = cell.offsetB < 1 ? 1 : cell.offsetB;
        int width = chart.width;
        int height = chart.height;
        int previousX = 0, previousY = 0;
        int counter = -1;
        boolean draw = true;
        if (style == 0) return;

        for (int i = 0; i < polyData.size; i += 2) {
            int colorIdx = i / 2 - 1;
            int trueColor = colorFor(cell, datasetIdx, colorIdx);
            int blue = trueColor & 0xff;
            int green = trueColor >> 8 & 0xff;
            int red = trueColor >> 16 & 0xff;
            int x = previousX;
            int y = previousY;
            if (!vertical) {
                previousX = polyData.items[i];
                previousY = polyData.items[i + 1];
            } else {
                previousY = polyData.items[i];
                previousX = polyData.items[i + 1];
            }

            //plot endpoints
            int radius = (thickness + 1) / 2;
            int radius2 = thickness * thickness / 4;
            int radius3 = (thickness + 1) * (thickness + 1) / 4;
            int r2 = radius2;
            int r3 = radius3;
            if (!draw) radius = -1;  //no end cap inside a dash gap
            for (int ox = -radius; ox <= radius; ox++)
                for (int oy = -radius; oy <= radius; oy++) {
                    int range = ox * ox + oy * oy;
                    if (previousX + ox >= 0 && previousX + ox < width && previousY + oy >= 0 && previousY + oy < height) {
                        if (range < r2) {
                            chart.pixels[width * (previousY + oy) + previousX + ox] = trueColor;
                        } else if (range < r3) {
                            //antialiase edge
                            int k = width * (previousY + oy) + previousX + ox;
                            int alpha = 128;
                            int alpha1 = 256 - alpha;
                            int blend = 0;
                            if ((chart.pixels[k] & 0xff000000) == 0) {
                                blend = blend | alpha1 << 24;
                                blend = blend | red << 16;
                                blend = blend | green << 8;
                                blend = blend | blue;
                                chart.pixels[k++] = blend;
                            } else {
                                //mix with previous contents
                                int old = chart.pixels[k];
                                int old_blue = old & 0xff;
                                int old_green = old >> 8 & 0xff;
                                int old_red = old >> 16 & 0xff;
                                blend = blend | alpha1 * blue + old_blue * alpha >> 8;
                                blend = blend | alpha1 * green + old_green * alpha >> 8 << 8;
                                blend = blend | alpha1 * red + old_red * alpha >> 8 << 16;
                                blend = blend | 0xff000000;
                                chart.pixels[k++] = blend;
                            }
                        }
                    }
                }
            if (i == 0 || previousX - x == 0 && previousY - y == 0) continue;
            //Line from (x,y) to (previousX, previousY)

            if (Math.abs(previousX - x) < Math.abs(previousY - y)) {
                //Move by 1 pixel in the y direction
                //Truncated thickness
                int length = (int) (2.0 * (double) thickness * Math.sqrt((double) (previousY - y) * (double) (previousY - y) + (double) (previousX - x) * (double) (previousX - x)) / Math.abs(previousY - y) - 1.0D);
                //extract effect of rounding and fractional length
                int a = (length + 1) / 2;
                int multi = 1024 * (previousX - x) / (previousY - y);
                //use fixed point multiplication, *1024=<<10, >>8 plus a rounding 1/2
                //+1 when previousY > y, else -1
                int direction = y < previousY ? 1 : -1;
                //match direction & clip to screen boundaries
                int i1 = y;
                int i2 = previousY;
                if (i1 < 0) i1 = 0;
                if (i2 < 0) i2 = 0;
                if (i1 >= height) i1 = height - 1;
                if (i2 >= height) i2 = height - 1;

                for (int jy = i1; (i2 - jy) * direction >= 0; jy += direction) {
                    counter++;
                    int jx = 4 * x + (multi * (jy - y) + 128) / 256;
                    int jx2 = jx / 4;
                    draw = true;
                    if (style > 1) {
                        if (style == 2) {
                            if (counter % 10 >= 8) draw = false;
                        } else if (style == 3) {
                            if (counter % 4 >= 2) draw = false;
                        } else if (style == 4) {
                            int modulo = counter % 27;
                            if (modulo >= 16 && modulo <= 18) draw = false;
                            if (modulo >= 22 && modulo <= 24) draw = false;
                        } else if (style == 5) {
                            int modulo = counter % 33;
                            if (modulo >= 16 && modulo <= 18) draw = false;
                            if (modulo >= 22 && modulo <= 24) draw = false;
                            if (modulo >= 28 && modulo <= 30) draw = false;
                        }
                    }
                    if (draw) {
                        //new scanline, with sub pixel (<<2) accuracy
                        for (int d = jx2 - a; d <= jx2 + a; d++) {
                            //inside the canvas?
                            if (d >= 0 && d < width) {
                                int range = jx - 4 * d;
                                if (range < 0) range = -range;
                                range -= length;
                                if (range < 0) {
                                    //full thickness
                                    chart.pixels[width * jy + d] = trueColor;
                                } else if (range < 3) {
                                    //anttialiase edge
                                    // 0=alpha=64 1=alpha=128 2=alpha=192
                                    int k = width * jy + d;
                                    int alpha = 64 * (range + 1);
                                    int alpha1 = 256 - alpha;
                                    int blend = 0;
                                    if ((chart.pixels[k] & 0xff000000) == 0) {
                                        blend = blend | alpha1 << 24;
                                        blend = blend | red << 16;
                                        blend = blend | green << 8;
                                        blend = blend | blue;
                                        chart.pixels[k++] = blend;
                                    } else {
                                        //mix with previous contents
                                        int old = chart.pixels[k];
                                        int old_blue = old & 0xff;
                                        int old_green = old >> 8 & 0xff;
                                        int old_red = old >> 16 & 0xff;
                                        blend = blend | alpha1 * blue + old_blue * alpha >> 8;
                                        blend = blend | alpha1 * green + old_green * alpha >> 8 << 8;
                                        blend = blend | alpha1 * red + old_red * alpha >> 8 << 16;
                                        blend = blend | 0xff000000;
                                        chart.pixels[k++] = blend;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                //Move by 1 pixel in the x direction
                //Truncated thickness
                int length = (int) (2.0 * (double) thickness * Math.sqrt((double) (previousY - y) * (double) (previousY - y) + (double) (previousX - x) * (double) (previousX - x)) / Math.abs(previousX - x) - 1.0D);
                //extract effect of rounding
                int a = (length + 1) / 2;
                int multi = 1024 * (previousY - y) / (previousX - x);
                int direction = x < previousX ? 1 : -1;
                //match direction & clip to screen boundaries
                int i1 = x;
                int i2 = previousX;
                if (i1 < 0) i1 = 0;
                if (i2 < 0) i2 = 0;
                if (i1 >= width) i1 = width - 1;
                if (i2 >= width) i2 = width - 1;
                for (int jx = i1; (i2 - jx) * direction >= 0; jx += direction) {
                    counter++;
                    int jy = 4 * y + (multi * (jx - x) + 128) / 256;
                    int jy2 = jy / 4;
                    draw = true;
                    if (style > 1) {
                        if (style == 2) {
                            if (counter % 10 >= 8) draw = false;
                        } else if (style == 3) {
                            if (counter % 4 >= 2) draw = false;
                        } else if (style == 4) {
                            int modulo = counter % 27;
                            if (modulo >= 16 && modulo <= 18) draw = false;
                            if (modulo >= 22 && modulo <= 24) draw = false;
                        } else if (style == 5) {
                            int modulo = counter % 33;
                            if (modulo >= 16 && modulo <= 18) draw = false;
                            if (modulo >= 22 && modulo <= 24) draw = false;
                            if (modulo >= 28 && modulo <= 30) draw = false;
                        }
                    }
                    if (draw) {
                        //new scanline, with sub pixel (<<2) accuracy
                        for (int d = jy2 - a; d <= jy2 + a; d++) {
                            //inside the canvas?
                            if (d >= 0 && d < height) {
                                int range = jy - 4 * d;
                                if (range < 0) range = -range;
                                range -= length;
                                if (range < 0) {
                                    //full thickness
                                    chart.pixels[width * d + jx] = trueColor;
                                } else if (range < 3) {
                                    //anttialiase edge
                                    // 0=alpha=64 1=alpha=128 2=alpha=192
                                    int k = width * d + jx;
                                    int alpha = 64 * (range + 1);
                                    int alpha1 = 256 - alpha;
                                    int blend = 0;
                                    if ((chart.pixels[k] & 0xff000000) == 0) {
                                        blend = blend | alpha1 << 24;
                                        blend = blend | red << 16;
                                        blend = blend | green << 8;
                                        blend = blend | blue;
                                        chart.pixels[k++] = blend;
                                    } else {
                                        //mix with previous contents
                                        int old = chart.pixels[k];
                                        int old_blue = old & 0xff;
                                        int old_green = old >> 8 & 0xff;
                                        int old_red = old >> 16 & 0xff;
                                        blend = blend | alpha1 * blue + old_blue * alpha >> 8;
                                        blend = blend | alpha1 * green + old_green * alpha >> 8 << 8;
                                        blend = blend | alpha1 * red + old_red * alpha >> 8 << 16;
                                        blend = blend | 0xff000000;
                                        chart.pixels[k++] = blend;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    void drawSegments(PixelCanvas chart, PointSet polyData, CellSpec cell) {
        //Same as drawPolyline, but without color cycling, no connection between segments
        int style = cell.gotoMode;
        int thickness = cell.offsetB < 1 ? 1 : cell.offsetB;
        int width = chart.width;
        int height = chart.height;
        int x = 0, y = 0, colorIdx = 0;
        int counter = -1;
        boolean draw = true;
        if (style == 0) return;

        for (int i = 0; i < polyData.size; i += 4) {
            int trueColor = cell.widthJ | 0xff000000;
            int blue = trueColor & 0xff;
            int green = trueColor >> 8 & 0xff;
            int red = trueColor >> 16 & 0xff;
            x = polyData.items[i];
            y = polyData.items[i + 1];
            int x1 = polyData.items[i + 2];
            int y1 = polyData.items[i + 3];
            if (x1 - x == 0 && y1 - y == 0) continue;
            if (Math.abs(x1 - x) < Math.abs(y1 - y)) {
                //Move by 1 pixel in the y direction
                //Truncated thickness
                int length = (int) (2.0 * (double) thickness * Math.sqrt((double) (y1 - y) * (double) (y1 - y) + (double) (x1 - x) * (double) (x1 - x)) / Math.abs(y1 - y) - 1.0D);
                //extract effect of rounding and fractional length
                int a = (length + 1) / 2;
                int multi = 1024 * (x1 - x) / (y1 - y);
                //use fixed point multiplication, *1024=<<10, >>8 plus a rounding 1/2
                //+1 when y1 > y, else -1
                int direction = y < y1 ? 1 : -1;
                //match direction & clip to screen boundaries
                int i1 = y;
                int i2 = y1;
                if (i1 < 0) i1 = 0;
                if (i2 < 0) i2 = 0;
                if (i1 >= height) i1 = height - 1;
                if (i2 >= height) i2 = height - 1;

                for (int jy = i1; (i2 - jy) * direction >= 0; jy += direction) {
                    counter++;
                    int jx = 4 * x + (multi * (jy - y) + 128) / 256;
                    int jx2 = jx / 4;
                    draw = true;
                    if (style > 1) {
                        if (style == 2) {
                            if (counter % 10 >= 8) draw = false;
                        } else if (style == 3) {
                            if (counter % 4 >= 2) draw = false;
                        } else if (style == 4) {
                            int modulo = counter % 27;
                            if (modulo >= 16 && modulo <= 18) draw = false;
                            if (modulo >= 22 && modulo <= 24) draw = false;
                        } else if (style == 5) {
                            int modulo = counter % 33;
                            if (modulo >= 16 && modulo <= 18) draw = false;
                            if (modulo >= 22 && modulo <= 24) draw = false;
                            if (modulo >= 28 && modulo <= 30) draw = false;
                        }
                    }
                    if (draw) {
                        //new scanline, with sub pixel (<<2) accuracy
                        for (int d = jx2 - a; d <= jx2 + a; d++) {
                            //inside the canvas?
                            if (d >= 0 && d < width) {
                                int range = jx - 4 * d;
                                if (range < 0) range = -range;
                                range -= length;
                                if (range < 0) {
                                    //full thickness
                                    chart.pixels[width * jy + d] = trueColor;
                                } else if (range < 3) {
                                    //anttialiase edge
                                    // 0=alpha=64 1=alpha=128 2=alpha=192
                                    int k = width * jy + d;
                                    int alpha = 64 * (range + 1);
                                    int alpha1 = 256 - alpha;
                                    int blend = 0;
                                    if ((chart.pixels[k] & 0xff000000) == 0) {
                                        blend = blend | alpha1 << 24;
                                        blend = blend | red << 16;
                                        blend = blend | green << 8;
                                        blend = blend | blue;
                                        chart.pixels[k++] = blend;
                                    } else {
                                        //mix with previous contents
                                        int old = chart.pixels[k];
                                        int old_blue = old & 0xff;
                                        int old_green = old >> 8 & 0xff;
                                        int old_red = old >> 16 & 0xff;
                                        blend = blend | alpha1 * blue + old_blue * alpha >> 8;
                                        blend = blend | alpha1 * green + old_green * alpha >> 8 << 8;
                                        blend = blend | alpha1 * red + old_red * alpha >> 8 << 16;
                                        blend = blend | 0xff000000;
                                        chart.pixels[k++] = blend;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                //Move by 1 pixel in the x direction
                //Truncated thickness
                int length = (int) (2.0 * (double) thickness * Math.sqrt((double) (y1 - y) * (double) (y1 - y) + (double) (x1 - x) * (double) (x1 - x)) / Math.abs(x1 - x) - 1.0D);
                //extract effect of rounding
                int a = (length + 1) / 2;
                int multi = 1024 * (y1 - y) / (x1 - x);
                int direction = x < x1 ? 1 : -1;
                //match direction & clip to screen boundaries
                int i1 = x;
                int i2 = x1;
                if (i1 < 0) i1 = 0;
                if (i2 < 0) i2 = 0;
                if (i1 >= width) i1 = width - 1;
                if (i2 >= width) i2 = width - 1;
                for (int jx = i1; (i2 - jx) * direction >= 0; jx += direction) {
                    counter++;
                    int jy = 4 * y + (multi * (jx - x) + 128) / 256;
                    int jy2 = jy / 4;
                    draw = true;
                    if (style > 1) {
                        if (style == 2) {
                            if (counter % 10 >= 8) draw = false;
                        } else if (style == 3) {
                            if (counter % 4 >= 2) draw = false;
                        } else if (style == 4) {
                            int modulo = counter % 27;
                            if (modulo >= 16 && modulo <= 18) draw = false;
                            if (modulo >= 22 && modulo <= 24) draw = false;
                        } else if (style == 5) {
                            int modulo = counter % 33;
                            if (modulo >= 16 && modulo <= 18) draw = false;
                            if (modulo >= 22 && modulo <= 24) draw = false;
                            if (modulo >= 28 && modulo <= 30) draw = false;
                        }
                    }
                    if (draw) {
                        //new scanline, with sub pixel (<<2) accuracy
                        for (int d = jy2 - a; d <= jy2 + a; d++) {
                            //inside the canvas?
                            if (d >= 0 && d < height) {
                                int range = jy - 4 * d;
                                if (range < 0) range = -range;
                                range -= length;
                                if (range < 0) {
                                    //full thickness
                                    chart.pixels[width * d + jx] = trueColor;
                                } else if (range < 3) {
                                    //anttialiase edge
                                    // 0=alpha=64 1=alpha=128 2=alpha=192
                                    int k = width * d + jx;
                                    int alpha = 64 * (range + 1);
                                    int alpha1 = 256 - alpha;
                                    int blend = 0;
                                    if ((chart.pixels[k] & 0xff000000) == 0) {
                                        blend = blend | alpha1 << 24;
                                        blend = blend | red << 16;
                                        blend = blend | green << 8;
                                        blend = blend | blue;
                                        chart.pixels[k++] = blend;
                                    } else {
                                        //mix with previous contents
                                        int old = chart.pixels[k];
                                        int old_blue = old & 0xff;
                                        int old_green = old >> 8 & 0xff;
                                        int old_red = old >> 16 & 0xff;
                                        blend = blend | alpha1 * blue + old_blue * alpha >> 8;
                                        blend = blend | alpha1 * green + old_green * alpha >> 8 << 8;
                                        blend = blend | alpha1 * red + old_red * alpha >> 8 << 16;
                                        blend = blend | 0xff000000;
                                        chart.pixels[k++] = blend;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    void drawPoints(PixelCanvas chart, PointSet polyData, CellSpec cell, int datasetIdx, int yAxisIdx) {
        if (cell.tryMode == 0) return;

        //look up the overlay named by the cell
        AppHost overlayData = null;
        if (cell.tryMode >= 2 && rootHost.hosts != null) {
            for (int j = 0; j < rootHost.hosts.length; j++) {
                AppHost candidate = rootHost.hosts[j];
                if (candidate.name.equalsIgnoreCase(cell.labelJ)) {
                    overlayData = candidate;
                    break;
                }
            }
        }
        int size = cell.baseB;
        for (int i = 0; i < polyData.size; i += 2) {
            int x, y;
            if (!vertical) {
                x = polyData.items[i];
                y = polyData.items[i + 1];
            } else {
                y = polyData.items[i];
                x = polyData.items[i + 1];
            }

            Rectangle marker = new Rectangle(-size / 2, -size / 2, size, size);
            marker.x = marker.x + x;
            marker.y = marker.y + y;
            if (overlayData != null) {
                applyScaled(overlayData, chart, marker, valueAt(cell, overlayData, datasetIdx, i / 2), false);
            } else {
                //just draw a rect
                marker.x += chart.bounds.x;
                marker.y += chart.bounds.y;
                int colorInt = colorForPair(cell, datasetIdx, i / 2);
                chart.fillRect(marker, colorInt);
            }
        }
    }

}
