/*
 * Models a connection point on a SimObject whose place follows the owner's position, scale and
 * angle, and whose two-way links join points into a network that shares one value. findValue and
 * applyValue walk that network depth-first, through links and through the owner's other
 * variable-less connectors. linkTo, unlinkAt and attachNearest change links on both sides, then
 * copy the network value into its variables or pass the first equation that evaluates true to a
 * queue, or solve it at once when the queue is null. dragTo moves, scales and turns the owner so
 * one connector reaches a point, and linked active connectors are pulled along.
 */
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
    SimObject owner;
    /**
     * Position in the owner's variable references, -1 when none
     */
    int varIndex = -1;
    /**
     * NetworkNodes which are connected to this one
     */
    ObjectList links = null;
    int ordinal;

    public NetworkNode() {
        this.posX = 0.0;
        this.posX = 0.0;
    }

    /**
     * Reads the node in a fixed order: four doubles (gridX, gridY, posX, posY), the radius, the
     * mode byte, the variable index, then a link count followed by that many indices into the
     * applet's ConnectorTbl; a zero count leaves links null.
     */
    void load(SimObject owner, DataInputStream stream) throws IOException {
        this.owner = owner;
        try {
            this.gridX = stream.readDouble();
            this.gridY = stream.readDouble();
            this.posX = stream.readDouble();
            this.posY = stream.readDouble();
            this.radius = stream.readInt();
            this.active = stream.readByte();
            this.varIndex = stream.readInt();
            int linkCount = stream.readInt();
            if (linkCount != 0) {
                this.links = new ObjectList();
                for (int i = 0; i < linkCount; i++) {
                    int connectorIndex = stream.readInt();
                    // A link may name a connector that has not been read yet, so an empty node is
                    // put in that table slot and linked, and later references to the same index
                    // find that same object in the table.
                    if (this.owner.applet.ConnectorTbl[connectorIndex] == null)
                        this.owner.applet.ConnectorTbl[connectorIndex] = new NetworkNode();
                    this.links.add(this.owner.applet.ConnectorTbl[connectorIndex]);
                }
            }
        } catch (IOException e) {
            // The failure is printed and rethrown, so the caller still sees it, and links may be
            // left partly filled.
            e.printStackTrace();
            throw e;
        }
    }

    /* removes all links and solves the equations affected by it */
    void unlinkAll() {
        if (this.links != null) {
            // Links are removed from the last index down, because unlinkAt shifts later items and
            // sets links to null once the list is empty; the equations gathered in the queue are
            // solved afterwards.
            int i = this.links.size - 1;
            ObjectList queue = new ObjectList();
            for (; i >= 0; i--)
                unlinkAt(i, queue);
            // The queue is handled first-in first-out, and solveWith gets the same queue, so any
            // equations it adds are also processed by this loop until none remain.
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
        // The value the network reached before the cut is captured first, so it can be compared
        // with what this side still reaches afterwards.
        ValueData oldValue = findValue(new ObjectList());
        NetworkNode other = (NetworkNode) this.links.items[i];
        this.links.removeAt(i);
        // An emptied list is replaced by null, which the walks and attachNearest treat as having
        // no links.
        if (this.links.size == 0)
            this.links = null;
        // Removing the back link recurses only once: this node has already dropped the other from
        // its own list, so the nested call finds no back index and stops.
        if (other.links != null) {
            int backIndex = other.links.indexOf(this);
            if (backIndex != -1) {
                other.unlinkAt(backIndex, queue);
            }
        }
        ValueData newValue;
        // The network is searched again only when it had a value before; otherwise there is
        // nothing to update.
        if (oldValue != null)
            newValue = findValue(new ObjectList());
        else
            newValue = null;
        if (newValue != null) {
            // A value with flags bit 0 set is never overwritten by applyValue; instead, the first
            // of its equations whose evaluate() returns true is solved now, or queued when a queue
            // is given.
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
        // No duplicate check is made here; attachNearest checks before it calls.
        this.links.add(other);
        // The outer call only records its own half and then calls the other side, so the value is
        // spread once, by the inner call, after both directions exist.
        if ((other.links == null) || (other.links.indexOf(this) == -1)) {
            other.linkTo(this, queue);
            return;
        }
        // The value is looked up across the joined network. A bit-0 value triggers its first
        // equation that evaluates true, any other value is copied over the whole network, and no
        // value leaves the variables untouched.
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

    /**
     * Depth-first search for the first value reachable from this node. visitedNodes holds the
     * nodes already seen, so cycles formed by the two-way links end, and each caller passes a
     * fresh list.
     */
    ValueData findValue(ObjectList visitedNodes) {
        int i;
        visitedNodes.add(this);
        // A node with a variable in range reads it from ValDataTbl through varRefs at varIndex + 1
        // and returns it only if flags bit 0 or 1 is set; such a node never passes the search on
        // to its owner's other connectors.
        if ((this.varIndex != -1) && (this.varIndex < this.owner.varRefs.length)) {
            ValueData vd = this.owner.applet.ValDataTbl[ this.owner.varRefs[(this.varIndex + 1)]];
            if ((vd.flags & 3) != 0)
                return vd;
        } else {
            // A node with no variable acts as joined to every variable-less connector of the same
            // owner. For example, with connectors A and B on one object and A linked to a variable
            // node C, a search from B goes to A, then through A's link to C.
            i = 0;
            for (; i < this.owner.connectors.length; i++) {
                NetworkNode connector = this.owner.connectors[i];
                if ((visitedNodes.indexOf(connector) == -1) && (connector.varIndex == -1)) {
                    ValueData vd = connector.findValue(visitedNodes);
                    if (vd != null)
                        return vd;
                }
            }
        }
        // Links are tried in order, and the first non-null result wins.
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

    /**
     * Returns this node's own variable without checking its flags, or null when the node has no
     * variable in range.
     */
    ValueData currentValue() {
        if ((this.varIndex != -1) && (this.varIndex < this.owner.varRefs.length)) {
            return this.owner.applet.ValDataTbl[ this.owner.varRefs[(this.varIndex + 1)]];
        }
        return null;
    }

    /**
     * Does the same walk as findValue, but visits the whole network instead of stopping at a
     * match, writing into each variable it finds.
     */
    void applyValue(ValueData value, ObjectList visitedNodes) {
        visitedNodes.add(this);
        if ((this.varIndex != -1) && (this.varIndex < this.owner.varRefs.length)) {
            ValueData vd = this.owner.applet.ValDataTbl[ this.owner.varRefs[(this.varIndex + 1)]];
            // Variables with flags bit 0 set are left alone; the others are cleared when value is
            // null and otherwise copy the value.
            if ((vd.flags & 1) == 0) {
                if (value == null)
                    vd.clear();
                else
                    vd.copyFrom(value);
            }
        } else {
            int i = 0;
            for (; i < this.owner.connectors.length; i++) {
                NetworkNode connector = this.owner.connectors[i];
                if ((visitedNodes.indexOf(connector) == -1) && (connector.varIndex == -1)) {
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
        // Scales the grid offset by the owner's effective scale, turns it by the negated owner
        // angle and adds the owner position, subtracting the owner's Y. Example with angle 0:
        // gridX 2, scaleX 3 and owner posX 10 give posX 16; gridY 1, scaleY 1 and owner posY 5
        // give posY -4.
        double gX = this.gridX * this.owner.getEffectiveScaleX();
        double gY = this.gridY * this.owner.getEffectiveScaleY();
        if (this.owner.angle != 0.0) {
            double sin = -Math.sin(this.owner.angle);
            double cos = Math.cos(this.owner.angle);
            this.posX = (gX * cos - gY * sin + this.owner.posX);
            this.posY = (gX * sin + gY * cos - this.owner.posY);
        } else {
            this.posX = (gX + this.owner.posX);
            this.posY = (gY - this.owner.posY);
        }
    }

    /*drag object to new position*/
    void dragTo(double x, double y) {
        // The current position is recomputed as in updatePosition, so the drag starts from where
        // the owner now places this node.
        double scaledX = this.gridX * this.owner.getEffectiveScaleX();
        double scaledY = this.gridY * this.owner.getEffectiveScaleY();
        if (this.owner.angle != 0.0) {
            double sin = -Math.sin(this.owner.angle);
            double cos = Math.cos(this.owner.angle);
            this.posX = (scaledX * cos - scaledY * sin + this.owner.posX);
            this.posY = (scaledX * sin + scaledY * cos - this.owner.posY);
        } else {
            this.posX = (scaledX + this.owner.posX);
            this.posY = (scaledY - this.owner.posY);
        }
        double dx = x - this.posX;
        double dy = y - this.posY;
        // Targets closer than 0.1 units (squared distance under 0.01) are ignored.
        if (dx * dx + dy * dy < 0.01)
            return;
        NetworkNode anchor = null;
        int anchorCount = 0;
        // Bit 0 of the owner's redrawFlags is set while this move is in progress.
        this.owner.redrawFlags = (byte) (this.owner.redrawFlags | 0x1);
        int i = 0;
        // Counts the other connectors of the owner that have a non-zero mode, keeping the last one
        // found as the anchor.
        for (; i < this.owner.connectors.length; i++)
                if ((this.owner.connectors[i] != this) && (this.owner.connectors[i].active != 0)) {
                    anchor = this.owner.connectors[i];
                    anchorCount++;
            }
        // without exactly one other anchor the object is only moved
        if (anchorCount != 1) {
            // Plain translation with dy subtracted because the owner's Y runs the other way; for
            // example, a node at (16, -4) dragged to (18, -1) moves the owner from (10, 5) to (12,
            // 2).
            this.owner.setPosX(this.owner.posX + dx);
            this.owner.setPosY(this.owner.posY - dy);
            this.owner.redrawFlags = (byte) (this.owner.redrawFlags & 0xFFFFFFFE);
            return;
        }

        // otherwise the object is scaled and rotated around the anchor
        dx = x - anchor.posX;
        dy = y - anchor.posY;
        // A target within 1 unit of the anchor is ignored.
        if (dx * dx + dy * dy <= 1.0)
            return;
        double anchorGridX = anchor.gridX;
        double anchorGridY = anchor.gridY;
        double axisAngle;
        // axisAngle is the direction of the grid vector from this node to the anchor, and
        // coincident points count as 0.
        if ((anchorGridY == this.gridY) && (anchorGridX == this.gridX))
            axisAngle = 0.0;
        else
            axisAngle = Math.atan2(anchorGridY - this.gridY, anchorGridX - this.gridX);
        double rotSin = -Math.sin(this.owner.angle);
        double rotCos = Math.cos(this.owner.angle);

        // The axis is folded into whole degrees 0 to 179 whatever its direction. For example,
        // axisAngle 0 gives 360 % 180 = 0, and a diagonal at -135 degrees gives 225 % 180 = 45.
        int axisDegrees = (int) (180.0 * axisAngle / Math.PI + 360.0D) % 180;
        // Near-horizontal axis (within 15 degrees): scaleY stays, and scaleX is solved so that the
        // scaled span is as long as the anchor-to-target distance when that distance is not below
        // the fixed Y part. For example, span 2 along X with no Y part and distance 6 give scale
        // 3; the sign of the current scaleX is kept.
        if ((axisDegrees < 15) || (axisDegrees > 165)) {
            double spanX = this.gridX - anchorGridX;
            double scaledSpanY = this.owner.getEffectiveScaleY() * (this.gridY - anchorGridY);
            double scale = Math.sqrt(Math.abs(dx * dx + dy * dy - scaledSpanY * scaledSpanY) / (spanX * spanX));
            if (this.owner.getEffectiveScaleX() < 0.0)
                scale = -scale;
            double scaledSpanX = scale * (this.gridX - anchorGridX);
            double dragAngle;
            double spanAngle;
            if (dy == 0.0)
                if (dx > 0.0)
                    dragAngle = 0.0;
                else
                    dragAngle = Math.PI;
            else
                dragAngle = Math.atan2(dy, dx);
            if (scaledSpanY == 0.0)
                if (scaledSpanX > 0.0)
                    spanAngle = 0.0;
                else
                    spanAngle = Math.PI;
            else
                spanAngle = Math.atan2(scaledSpanY, scaledSpanX);
            // delta is how far the drag direction is turned from the scaled span. delta plus the
            // current angle is reduced modulo a full turn (2 pi) and shifted by pi, and the new
            // owner angle becomes the current angle minus that reduced turn.
            double delta = dragAngle - spanAngle;
            double wrapped;
            if (delta >= -this.owner.angle)
                wrapped = ValueUtil.floorMod(delta + this.owner.angle + Math.PI, 6.283185307179586D) - Math.PI;
            else
                wrapped = -(ValueUtil.floorMod(-this.owner.angle - delta + Math.PI, 6.283185307179586D) - Math.PI);

            double newAngle = -this.owner.angle + wrapped;

            // After scale and angle are set, the owner is shifted so this node lands exactly on
            // the target, with Y again subtracted.
            this.owner.setScaleX(scale);
            this.owner.setAngle(-newAngle);
            double gX = this.gridX * this.owner.getEffectiveScaleX();
            double gY = this.gridY * this.owner.getEffectiveScaleY();
            double sin = -Math.sin(this.owner.angle);
            double cos = Math.cos(this.owner.angle);
            double newX = gX * cos - gY * sin + this.owner.posX;
            double newY = gX * sin + gY * cos - this.owner.posY;
            double shiftX = x - newX;
            double shiftY = y - newY;
            this.owner.setPosX(this.owner.posX + shiftX);
            this.owner.setPosY(this.owner.posY - shiftY);
        } else {
            // Near-vertical axis (within 15 degrees of 90): the same steps with the roles swapped,
            // solving scaleY and keeping scaleX.
            if ((axisDegrees > 75) && (axisDegrees < 105)) {
                double scaledSpanX = this.owner.getEffectiveScaleX() * (this.gridX - anchorGridX);
                double spanY = this.gridY - anchorGridY;
                double scale = Math.sqrt(Math.abs(dx * dx + dy * dy - scaledSpanX * scaledSpanX) / (spanY * spanY));
                if (this.owner.getEffectiveScaleY() < 0.0)
                    scale = -scale;
                double scaledSpanY = scale * (this.gridY - anchorGridY);
                double dragAngle;
                double spanAngle;
                if (dy == 0.0)
                    if (dx > 0.0)
                        dragAngle = 0.0;
                    else
                        dragAngle = Math.PI;
                else
                    dragAngle = Math.atan2(dy, dx);
                if (scaledSpanY == 0.0)
                    if (scaledSpanX > 0.0)
                        spanAngle = 0.0;
                    else
                        spanAngle = Math.PI;
                else
                    spanAngle = Math.atan2(scaledSpanY, scaledSpanX);
                double delta = dragAngle - spanAngle;
                double wrapped;
                if (delta >= -this.owner.angle)
                    wrapped = ValueUtil.floorMod(delta + this.owner.angle + Math.PI, 6.283185307179586D) - Math.PI;
                else
                    wrapped = -(ValueUtil.floorMod(-this.owner.angle - delta + Math.PI, 6.283185307179586D) - Math.PI);
                double newAngle = -this.owner.angle + wrapped;

                this.owner.setScaleY(scale);
                this.owner.setAngle(-newAngle);
                double gX = this.gridX * this.owner.getEffectiveScaleX();
                double gY = this.gridY * this.owner.getEffectiveScaleY();
                double sin = -Math.sin(this.owner.angle);
                double cos = Math.cos(this.owner.angle);
                double newX = gX * cos - gY * sin + this.owner.posX;
                double newY = gX * sin + gY * cos - this.owner.posY;
                double shiftX = x - newX;
                double shiftY = y - newY;
                this.owner.setPosX(this.owner.posX + shiftX);
                this.owner.setPosY(this.owner.posY - shiftY);
            } else {
                // Diagonal axis: the angle is kept, the drag vector is turned into the owner's
                // local frame, and each scale is its local component divided by the grid span. For
                // example, angle 0, span (2, 2) and vector (4, 6) give scaleX 2 and scaleY 3.
                double sin = Math.sin(this.owner.angle);
                double cos = Math.cos(-this.owner.angle);
                double localX = dx * cos - dy * sin;
                double localY = dx * sin + dy * cos;
                this.owner.setScaleX(localX / (this.gridX - anchorGridX));
                this.owner.setScaleY(localY / (this.gridY - anchorGridY));
                double gX = this.gridX * this.owner.getEffectiveScaleX();
                double gY = this.gridY * this.owner.getEffectiveScaleY();
                double newSin = -Math.sin(this.owner.angle);
                double newCos = Math.cos(this.owner.angle);
                double newX = gX * newCos - gY * newSin + this.owner.posX;
                double newY = gX * newSin + gY * newCos - this.owner.posY;
                double shiftX = x - newX;
                double shiftY = y - newY;
                this.owner.setPosX(this.owner.posX + shiftX);
                this.owner.setPosY(this.owner.posY - shiftY);
            }
        }
        // Clears the in-progress bit that was set before the move.
        this.owner.redrawFlags = (byte) (this.owner.redrawFlags & 0xFFFFFFFE);
    }

    /**
     * Drags each linked mode-1 connector onto this node's position, skipping owners that have any
     * of the bits 0x10 to 0x80 set. The owner's own 0x10 bit is held during the loop, so nested
     * propagation that checks these bits leaves this owner alone; nothing happens when this owner
     * already carries one of them.
     */
    void propagateMove() {
        if ((this.links != null) && ((this.owner.redrawFlags & 0xF0) == 0)) {
            this.owner.redrawFlags = (byte) (this.owner.redrawFlags | 0x10);
            int i = 0;
            while ((this.links != null) && (i < this.links.size)) {
                NetworkNode linked = (NetworkNode) this.links.items[i];
                i++;
                if ((linked.active != 1) || ((linked.owner.redrawFlags & 0xF0) != 0))
                    continue;
                linked.dragTo(this.posX, this.posY);
            }
            this.owner.redrawFlags = (byte) (this.owner.redrawFlags & 0xFFFFFFEF);
        }
    }

    void updateLinkedObjects() {
        // Collects each distinct owner of a linked mode-1 connector that is not flagged, so an
        // owner with several such connectors is updated only once, with its 0x20 bit held.
        ObjectList objects = new ObjectList();
        if ((this.links != null) && ((this.owner.redrawFlags & 0xF0) == 0)) {
            int i = 0;
            while ((this.links != null) && (i < this.links.size)) {
                NetworkNode linked = (NetworkNode) this.links.items[i];
                i++;
                if ((linked.active != 1) || ((linked.owner.redrawFlags & 0xF0) != 0)
                        || (objects.indexOf(linked.owner) != -1))
                    continue;
                objects.add(linked.owner);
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

    /**
     * Relinks this node to the connectors it overlaps among the other objects of the parent's
     * current frame; nothing happens without a parent or when the frame slot is empty.
     */
    void attachNearest(ObjectList queue) {
        NetworkNode nearest = null;
        SimObject parent = this.owner.parent;

        if (parent == null)
            return;
        ElementList elements = parent.frames[parent.frameIndex];
        if (elements == null)
            return;
        ObjectList candidates = new ObjectList();
        // nearest overlapping connector of each other object
        for (int i = 0; i < elements.count; i++) {
            SimObject object = elements.slots[i].child;
            if ((object == this.owner) || (object.connectors == null))
                continue;
            double best = 0.0;
            for (int j = 0; j < object.connectors.length; j++) {
                NetworkNode connector = object.connectors[j];
                double dx = this.posX - connector.posX;
                double dy = this.posY - connector.posY;
                int reach = this.radius + connector.radius;
                // distance is negative only when the two circles overlap; for example, radii 3 and
                // 2 (reach 5) with centres 4 apart give 16 - 25 = -9.
                double distance = dx * dx + dy * dy - reach * reach;
                // Applies only when this node has links and the owner lacks bit 0x80. An active
                // connector that is already linked gets -1e8, so it wins and is kept; when this
                // node is active, any other active connector gets 1e8, so it is never taken.
                if (((this.owner.redrawFlags & 0x80) == 0) && (connector.active != 0))
                    if (this.links != null) {
                        if (this.links.indexOf(connector) != -1)
                            distance = -1.0E8D;
                        else if (this.active != 0)
                            distance = 1.0E8D;
                    }
                if (distance >= 0.0)
                    continue;
                // Only the most overlapping connector of each object is kept, and since best
                // starts at 0, an object with no overlap adds nothing.
                if (distance < best) {
                    best = distance;
                    nearest = connector;
                }
            }
            if (best < 0.0)
                candidates.add(nearest);
        }
        // Existing links that are not among the candidates are removed from the end backwards,
        // stopping once the list becomes null.
        if (this.links != null) {
            for (int i = this.links.size - 1; (i >= 0)
                    && (this.links != null); i--)
                if (candidates.indexOf((NetworkNode) this.links.items[i]) == -1)
                    unlinkAt(i, queue);
        }
        // An empty list is created so the loop below, which skips everything while links is null,
        // can add the candidates.
        if ((this.links == null) && (candidates.size != 0))
            this.links = new ObjectList();
        for (int i = 0; i < candidates.size; i++) {
            NetworkNode candidate = (NetworkNode) candidates.items[i];
            // Candidates that are already linked are skipped, which also keeps linkTo from adding
            // a duplicate.
            if ((this.links == null) || (this.links.indexOf(candidate) != -1))
                continue;
            linkTo(candidate, queue);
            // A newly linked mode-1 candidate whose owner is not flagged is dragged onto this
            // node, with its owner's 0x40 bit held during the drag.
            if ((candidate.active != 1) || ((candidate.owner.redrawFlags & 0xF0) != 0))
                continue;
            candidate.owner.redrawFlags = (byte) (candidate.owner.redrawFlags | 0x40);
            candidate.dragTo(this.posX, this.posY);
            candidate.owner.redrawFlags = (byte) (candidate.owner.redrawFlags & 0xFFFFFFBF);
        }
    }
}
