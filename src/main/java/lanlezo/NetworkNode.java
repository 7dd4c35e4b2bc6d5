package lanlezo;

import java.io.DataInputStream;
import java.io.IOException;

public class NetworkNode {
    /**
     * Connector grid coordinate X (relative)
     */
    double gridX;
    /**
     * Connector grid coordinate Y (relative)
     */
    double gridY;
    /**
     * Connector current position X
     */
    double posX;
    /**
     * Connector current position Y
     */
    double posY;
    /**
     * Connector radius
     */
    int radius;
    /**
     * Connector mode; non-zero connectors act as anchors and follow their links
     */
    byte active = 0;
    /**
     * Object this connector belongs to
     */
    SimObject graph;
    /**
     * Position in the owner's variable references, -1 when none
     */
    int regionIndex = -1;
    /**
     * NetworkNodes which are connected to this one
     */
    ObjectList links = null;
    int ordinal;

    public NetworkNode() {
        this.posX = 0.0;
        this.posX = 0.0;
    }

    void load(SimObject owner, DataInputStream stream) throws IOException {
        this.graph = owner;
        try {
            this.gridX = stream.readDouble();
            this.gridY = stream.readDouble();
            this.posX = stream.readDouble();
            this.posY = stream.readDouble();
            this.radius = stream.readInt();
            this.active = stream.readByte();
            this.regionIndex = stream.readInt();
            int linkCount = stream.readInt();
            if (linkCount != 0) {
                this.links = new ObjectList();
                for (int i = 0; i < linkCount; i++) {
                    int connectorIndex = stream.readInt();
                    if (this.graph.applet.ConnectorTbl[connectorIndex] == null)
                        this.graph.applet.ConnectorTbl[connectorIndex] = new NetworkNode();
                    this.links.add(this.graph.applet.ConnectorTbl[connectorIndex]);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
    }

    /* removes all links and solves the equations affected by it */
    void unlinkAll() {
        if (this.links != null) {
            int i = this.links.size - 1;
            ObjectList queue = new ObjectList();
            for (; i >= 0; i--)
                unlinkAt(i, queue);
            while (queue.size > 0) {
                Equation equation = (Equation) queue.items[0];
                queue.removeAt(0);
                if (equation.evaluate())
                    equation.solveWith(null, queue);
            }
        }
    }

    /* removes the link at the given index on both sides and updates the values */
    void unlinkAt(int i, ObjectList queue) {
        ValueData oldValue = findValue(new ObjectList());
        NetworkNode other = (NetworkNode) this.links.items[i];
        this.links.removeAt(i);
        if (this.links.size == 0)
            this.links = null;
        if (other.links != null) {
            int backIndex = other.links.indexOf(this);
            if (backIndex != -1) {
                other.unlinkAt(backIndex, queue);
            }
        }
        ValueData newValue;
        if (oldValue != null)
            newValue = findValue(new ObjectList());
        else
            newValue = null;
        if (newValue != null) {
            if ((newValue.flags & 1) != 0) {
                if (newValue.equationIndices != null)
                    for (int j = 0; j < newValue.equationIndices.length; j++) {
                        int index = newValue.equationIndices[j];
                        Equation equation = newValue.owner.equations[index];
                        if (equation.evaluate()) {
                            if (queue == null) {
                                equation.solveWith(null, null);
                                return;
                            }
                            queue.add(equation);
                            return;
                        }
                    }
            } else if (oldValue != newValue) {
                applyValue(newValue, new ObjectList());
            }
        } else if (oldValue != null)
            if ((oldValue.flags & 1) != 0) {
                if (oldValue.equationIndices != null)
                    for (int j = 0; j < oldValue.equationIndices.length; j++) {
                        int index = oldValue.equationIndices[j];
                        Equation equation = oldValue.owner.equations[index];
                        if (equation.evaluate()) {
                            if (queue == null) {
                                equation.solveWith(null, null);
                                return;
                            }
                            queue.add(equation);
                            return;
                        }
                    }
            } else {
                applyValue(null, new ObjectList());
            }
    }

    /* adds a link to the given node on both sides and spreads the combined value */
    void linkTo(NetworkNode other, ObjectList queue) {
        findValue(new ObjectList());
        if (this.links == null)
            this.links = new ObjectList();
        this.links.add(other);
        if ((other.links == null) || (other.links.indexOf(this) == -1)) {
            other.linkTo(this, queue);
            return;
        }
        ValueData value = findValue(new ObjectList());
        if (value != null) {
            if ((value.flags & 1) != 0) {
                if (value.equationIndices != null)
                    for (int i = 0; i < value.equationIndices.length; i++) {
                        int index = value.equationIndices[i];
                        Equation equation = value.owner.equations[index];
                        if (equation.evaluate()) {
                            if (queue == null) {
                                equation.solveWith(null, null);
                                return;
                            }
                            queue.add(equation);
                            return;
                        }
                    }
                return;
            } else
                applyValue(value, new ObjectList());
        }
    }

    ValueData findValue(ObjectList visitedNodes) {
        int i;
        visitedNodes.add(this);
        if ((this.regionIndex != -1) && (this.regionIndex < this.graph.varRefs.length)) {
            ValueData vd = this.graph.applet.ValDataTbl[ this.graph.varRefs[(this.regionIndex + 1)]];
            if ((vd.flags & 3) != 0)
                return vd;
        } else {
            i = 0;
            for (; i < this.graph.connectors.length; i++) {
                NetworkNode connector = this.graph.connectors[i];
                if ((visitedNodes.indexOf(connector) == -1) && (connector.regionIndex == -1)) {
                    ValueData vd = connector.findValue(visitedNodes);
                    if (vd != null)
                        return vd;
                }
            }
        }
        i = 0;
        while ((this.links != null) && (i < this.links.size)) {
            NetworkNode linked = (NetworkNode) this.links.items[i];
            i++;
            if (visitedNodes.indexOf(linked) != -1)
                continue;
            ValueData vd = linked.findValue(visitedNodes);
            if (vd != null)
                return vd;
        }
        return null;
    }

    ValueData currentValue() {
        if ((this.regionIndex != -1) && (this.regionIndex < this.graph.varRefs.length)) {
            return this.graph.applet.ValDataTbl[ this.graph.varRefs[(this.regionIndex + 1)]];
        }
        return null;
    }

    void applyValue(ValueData value, ObjectList visitedNodes) {
        visitedNodes.add(this);
        if ((this.regionIndex != -1) && (this.regionIndex < this.graph.varRefs.length)) {
            ValueData vd = this.graph.applet.ValDataTbl[ this.graph.varRefs[(this.regionIndex + 1)]];
            if ((vd.flags & 1) == 0) {
                if (value == null)
                    vd.clear();
                else
                    vd.copyFrom(value);
            }
        } else {
            int i = 0;
            for (; i < this.graph.connectors.length; i++) {
                NetworkNode connector = this.graph.connectors[i];
                if ((visitedNodes.indexOf(connector) == -1) && (connector.regionIndex == -1)) {
                    connector.applyValue(value, visitedNodes);
                }
            }
        }
        int i = 0;
        while ((this.links != null) && (i < this.links.size)) {
            NetworkNode linked = (NetworkNode) this.links.items[i];
            i++;
            if (visitedNodes.indexOf(linked) != -1)
                continue;
            linked.applyValue(value, visitedNodes);
        }
    }

    void updatePosition() {
        double gX = this.gridX * this.graph.getEffectiveScaleX();
        double gY = this.gridY * this.graph.getEffectiveScaleY();
        if (this.graph.angle != 0.0) {
            double sin = -Math.sin(this.graph.angle);
            double cos = Math.cos(this.graph.angle);
            this.posX = (gX * cos - gY * sin + this.graph.posX);
            this.posY = (gX * sin + gY * cos - this.graph.posY);
        } else {
            this.posX = (gX + this.graph.posX);
            this.posY = (gY - this.graph.posY);
        }
    }

    /*drag object to new position*/
    void dragTo(double x, double y) {
        double scaledX = this.gridX * this.graph.getEffectiveScaleX();
        double scaledY = this.gridY * this.graph.getEffectiveScaleY();
        if (this.graph.angle != 0.0) {
            double sin = -Math.sin(this.graph.angle);
            double cos = Math.cos(this.graph.angle);
            this.posX = (scaledX * cos - scaledY * sin + this.graph.posX);
            this.posY = (scaledX * sin + scaledY * cos - this.graph.posY);
        } else {
            this.posX = (scaledX + this.graph.posX);
            this.posY = (scaledY - this.graph.posY);
        }
        double dx = x - this.posX;
        double dy = y - this.posY;
        if (dx * dx + dy * dy < 0.01)
            return;
        NetworkNode anchor = null;
        int anchorCount = 0;
        this.graph.redrawFlags = (byte) (this.graph.redrawFlags | 0x1);
        int i = 0;
        for (; i < this.graph.connectors.length; i++)
                if ((this.graph.connectors[i] != this) && (this.graph.connectors[i].active != 0)) {
                    anchor = this.graph.connectors[i];
                    anchorCount++;
            }
        // without exactly one other anchor the object is only moved
        if (anchorCount != 1) {
            this.graph.setPosX(this.graph.posX + dx);
            this.graph.setPosY(this.graph.posY - dy);
            this.graph.redrawFlags = (byte) (this.graph.redrawFlags & 0xFFFFFFFE);
            return;
        }

        // otherwise the object is scaled and rotated around the anchor
        dx = x - anchor.posX;
        dy = y - anchor.posY;
        if (dx * dx + dy * dy <= 1.0)
            return;
        double anchorGridX = anchor.gridX;
        double anchorGridY = anchor.gridY;
        double axisAngle;
        if ((anchorGridY == this.gridY) && (anchorGridX == this.gridX))
            axisAngle = 0.0;
        else
            axisAngle = Math.atan2(anchorGridY - this.gridY, anchorGridX - this.gridX);
        double rotSin = -Math.sin(this.graph.angle);
        double rotCos = Math.cos(this.graph.angle);

        int axisDegrees = (int) (180.0 * axisAngle / 3.141592653589793D + 360.0D) % 180;
        if ((axisDegrees < 15) || (axisDegrees > 165)) {
            double spanX = this.gridX - anchorGridX;
            double scaledSpanY = this.graph.getEffectiveScaleY() * (this.gridY - anchorGridY);
            double scale = Math.sqrt(Math.abs(dx * dx + dy * dy - scaledSpanY * scaledSpanY) / (spanX * spanX));
            if (this.graph.getEffectiveScaleX() < 0.0)
                scale = -scale;
            double scaledSpanX = scale * (this.gridX - anchorGridX);
            double dragAngle;
            double spanAngle;
            if (dy == 0.0)
                if (dx > 0.0)
                    dragAngle = 0.0;
                else
                    dragAngle = 3.141592653589793D;
            else
                dragAngle = Math.atan2(dy, dx);
            if (scaledSpanY == 0.0)
                if (scaledSpanX > 0.0)
                    spanAngle = 0.0;
                else
                    spanAngle = 3.141592653589793D;
            else
                spanAngle = Math.atan2(scaledSpanY, scaledSpanX);
            double delta = dragAngle - spanAngle;
            double wrapped;
            if (delta >= -this.graph.angle)
                wrapped = ValueUtil.floorMod(delta + this.graph.angle + 3.141592653589793D, 6.283185307179586D) - 3.141592653589793D;
            else
                wrapped = -(ValueUtil.floorMod(-this.graph.angle - delta + 3.141592653589793D, 6.283185307179586D) - 3.141592653589793D);

            double newAngle = -this.graph.angle + wrapped;

            this.graph.setScaleX(scale);
            this.graph.setAngle(-newAngle);
            double gX = this.gridX * this.graph.getEffectiveScaleX();
            double gY = this.gridY * this.graph.getEffectiveScaleY();
            double sin = -Math.sin(this.graph.angle);
            double cos = Math.cos(this.graph.angle);
            double newX = gX * cos - gY * sin + this.graph.posX;
            double newY = gX * sin + gY * cos - this.graph.posY;
            double shiftX = x - newX;
            double shiftY = y - newY;
            this.graph.setPosX(this.graph.posX + shiftX);
            this.graph.setPosY(this.graph.posY - shiftY);
        } else {
            if ((axisDegrees > 75) && (axisDegrees < 105)) {
                double scaledSpanX = this.graph.getEffectiveScaleX() * (this.gridX - anchorGridX);
                double spanY = this.gridY - anchorGridY;
                double scale = Math.sqrt(Math.abs(dx * dx + dy * dy - scaledSpanX * scaledSpanX) / (spanY * spanY));
                if (this.graph.getEffectiveScaleY() < 0.0)
                    scale = -scale;
                double scaledSpanY = scale * (this.gridY - anchorGridY);
                double dragAngle;
                double spanAngle;
                if (dy == 0.0)
                    if (dx > 0.0)
                        dragAngle = 0.0;
                    else
                        dragAngle = 3.141592653589793D;
                else
                    dragAngle = Math.atan2(dy, dx);
                if (scaledSpanY == 0.0)
                    if (scaledSpanX > 0.0)
                        spanAngle = 0.0;
                    else
                        spanAngle = 3.141592653589793D;
                else
                    spanAngle = Math.atan2(scaledSpanY, scaledSpanX);
                double delta = dragAngle - spanAngle;
                double wrapped;
                if (delta >= -this.graph.angle)
                    wrapped = ValueUtil.floorMod(delta + this.graph.angle + 3.141592653589793D, 6.283185307179586D) - 3.141592653589793D;
                else
                    wrapped = -(ValueUtil.floorMod(-this.graph.angle - delta + 3.141592653589793D, 6.283185307179586D) - 3.141592653589793D);
                double newAngle = -this.graph.angle + wrapped;

                this.graph.setScaleY(scale);
                this.graph.setAngle(-newAngle);
                double gX = this.gridX * this.graph.getEffectiveScaleX();
                double gY = this.gridY * this.graph.getEffectiveScaleY();
                double sin = -Math.sin(this.graph.angle);
                double cos = Math.cos(this.graph.angle);
                double newX = gX * cos - gY * sin + this.graph.posX;
                double newY = gX * sin + gY * cos - this.graph.posY;
                double shiftX = x - newX;
                double shiftY = y - newY;
                this.graph.setPosX(this.graph.posX + shiftX);
                this.graph.setPosY(this.graph.posY - shiftY);
            } else {
                double sin = Math.sin(this.graph.angle);
                double cos = Math.cos(-this.graph.angle);
                double localX = dx * cos - dy * sin;
                double localY = dx * sin + dy * cos;
                this.graph.setScaleX(localX / (this.gridX - anchorGridX));
                this.graph.setScaleY(localY / (this.gridY - anchorGridY));
                double gX = this.gridX * this.graph.getEffectiveScaleX();
                double gY = this.gridY * this.graph.getEffectiveScaleY();
                double newSin = -Math.sin(this.graph.angle);
                double newCos = Math.cos(this.graph.angle);
                double newX = gX * newCos - gY * newSin + this.graph.posX;
                double newY = gX * newSin + gY * newCos - this.graph.posY;
                double shiftX = x - newX;
                double shiftY = y - newY;
                this.graph.setPosX(this.graph.posX + shiftX);
                this.graph.setPosY(this.graph.posY - shiftY);
            }
        }
        this.graph.redrawFlags = (byte) (this.graph.redrawFlags & 0xFFFFFFFE);
    }

    void propagateMove() {
        if ((this.links != null) && ((this.graph.redrawFlags & 0xF0) == 0)) {
            this.graph.redrawFlags = (byte) (this.graph.redrawFlags | 0x10);
            int i = 0;
            while ((this.links != null) && (i < this.links.size)) {
                NetworkNode linked = (NetworkNode) this.links.items[i];
                i++;
                if ((linked.active != 1) || ((linked.graph.redrawFlags & 0xF0) != 0))
                    continue;
                linked.dragTo(this.posX, this.posY);
            }
            this.graph.redrawFlags = (byte) (this.graph.redrawFlags & 0xFFFFFFEF);
        }
    }

    void redrawRegions() {
        ObjectList objects = new ObjectList();
        if ((this.links != null) && ((this.graph.redrawFlags & 0xF0) == 0)) {
            int i = 0;
            while ((this.links != null) && (i < this.links.size)) {
                NetworkNode linked = (NetworkNode) this.links.items[i];
                i++;
                if ((linked.active != 1) || ((linked.graph.redrawFlags & 0xF0) != 0)
                        || (objects.indexOf(linked.graph) != -1))
                    continue;
                objects.add(linked.graph);
            }
        }
        int i = 0;
        for (; i < objects.size; i++) {
            SimObject object = (SimObject) objects.items[i];
            object.redrawFlags = (byte) (object.redrawFlags | 0x20);
            object.updateConnectors();
            object.redrawFlags = (byte) (object.redrawFlags & 0xFFFFFFDF);
        }
    }

    void attachNearest(ObjectList queue) {
        NetworkNode nearest = null;
        SimObject parent = this.graph.parent;

        if (parent == null)
            return;
        ElementList elements = parent.frames[parent.frameIndex];
        if (elements == null)
            return;
        ObjectList candidates = new ObjectList();
        // nearest overlapping connector of each other object
        for (int i = 0; i < elements.count; i++) {
            SimObject object = elements.slots[i].child;
            if ((object == this.graph) || (object.connectors == null))
                continue;
            double best = 0.0;
            for (int j = 0; j < object.connectors.length; j++) {
                NetworkNode connector = object.connectors[j];
                double dx = this.posX - connector.posX;
                double dy = this.posY - connector.posY;
                int reach = this.radius + connector.radius;
                double distance = dx * dx + dy * dy - reach * reach;
                if (((this.graph.redrawFlags & 0x80) == 0) && (connector.active != 0))
                    if (this.links != null) {
                        if (this.links.indexOf(connector) != -1)
                            distance = -1.0E8D;
                        else if (this.active != 0)
                            distance = 1.0E8D;
                    }
                if (distance >= 0.0)
                    continue;
                if (distance < best) {
                    best = distance;
                    nearest = connector;
                }
            }
            if (best < 0.0)
                candidates.add(nearest);
        }
        if (this.links != null) {
            for (int i = this.links.size - 1; (i >= 0)
                    && (this.links != null); i--)
                if (candidates.indexOf((NetworkNode) this.links.items[i]) == -1)
                    unlinkAt(i, queue);
        }
        if ((this.links == null) && (candidates.size != 0))
            this.links = new ObjectList();
        for (int i = 0; i < candidates.size; i++) {
            NetworkNode candidate = (NetworkNode) candidates.items[i];
            if ((this.links == null) || (this.links.indexOf(candidate) != -1))
                continue;
            linkTo(candidate, queue);
            if ((candidate.active != 1) || ((candidate.graph.redrawFlags & 0xF0) != 0))
                continue;
            candidate.graph.redrawFlags = (byte) (candidate.graph.redrawFlags | 0x40);
            candidate.dragTo(this.posX, this.posY);
            candidate.graph.redrawFlags = (byte) (candidate.graph.redrawFlags & 0xFFFFFFBF);
        }
    }
}
