/*
 * Saves and restores a simulation's state as a compact text diff carried in a page URL. Both
 * directions first reread the base resource from the applet's load URL and reject archives whose
 * minor version is -1 or above 300. saveData lets the root object compare itself against that
 * base, then chains each recorded DiffEntry's encoding against the one before it and appends the
 * encoded result to the document URL after "?D=". loadData decodes that text back into entries on
 * the applet's shared LoadSaveDiffDataList, reloads the base, and then runs the helper methods in
 * a fixed order to rebuild objects and write the stored values back. While either runs, the
 * applet's g_MaskEventF flag is set and a status message is shown, and both are cleared on each
 * exit after that point.
 */
package lanlezo;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Calendar;

public class SaveDataManager {
    /**
     * Replaced by the root object's applet inside saveData and loadData; the status calls made
     * before that replacement in saveData still go to the applet given to the constructor or left
     * by an earlier call.
     */
    Applet1 applet;
    /**
     * Holds the URL most recently built by saveData; it is overwritten on every save, with the
     * query part removed, before any diff is appended.
     */
    String baseUrl;

    /**
     * baseUrl starts empty and only becomes a URL once saveData runs past its early returns.
     */
    public SaveDataManager(Applet1 anApplet) {
        this.baseUrl = "";
        this.applet = anApplet;
    }

    // Reloads the base data, records the differences of the current state
    // against it and returns the document URL with the encoded diff after "?D=".
    public String saveData(SimObject aRootObject) {
        // Events stay masked until one of the return paths below clears the flag again.
        this.applet.g_MaskEventF = true;
        this.applet.ShowSysMsg("\u30c7\u30fc\u30bf\u4fdd\u5b58\u4e2d");
        // From here on the root object's applet is used for the diff list, the load URL and the
        // document base.
        this.applet = aRootObject.applet;
        // Emptying the shared list by size alone lets the entries created below start at index 0;
        // the encoding loop after the try block reads exactly size entries.
        this.applet.LoadSaveDiffDataList.size = 0;
        InputStream urlStream = null;
        try {
            // The base resource is read fresh from the load URL so the root object can compare its
            // current state with the data it was loaded from.
            urlStream = this.applet.Loadurl.openConnection()
                    .getInputStream();
            DataInputStream dataStream = new DataInputStream(urlStream);
            ResourceArchive archive = new ResourceArchive(dataStream, null);
            // A minor version of -1 or above 300 aborts the save with an empty string instead of a
            // URL.
            if (archive.versionMinor == -1) {
                this.applet.g_MaskEventF = false;
                this.applet.ShowSysMsg("");
                return "";
            } else if (archive.versionMinor > 300) {
                this.applet.g_MaskEventF = false;
                this.applet.ShowSysMsg("");
                return "";
            }
            // One int after the archive header is read and discarded, so readSaveBase starts
            // reading after it.
            dataStream.readInt();
            IntList idMap = new IntList();
            Calendar calendar = Calendar.getInstance();
            // Calendar fields 1, 2 and 5 are YEAR, zero-based MONTH and DAY_OF_MONTH, so the month
            // gets +1 and the date packs as yyyymmdd in one int.
            int date = calendar.get(1) * 10000
                    + (calendar.get(2) + 1) * 100 + calendar.get(5);
            // The entry is not stored in a variable here, so any effect it has on the saved output
            // comes from the DiffEntry constructor itself.
            new DiffEntry(9, aRootObject, 2, date);
            // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND and MILLISECOND; for 13:05:09.250
            // the value is 130000000 + 500000 + 9000 + 250 = 130509250, and the largest possible
            // value, 235959999, still fits in an int.
            int time = calendar.get(11) * 10000000
                    + calendar.get(12) * 100000
                    + calendar.get(13) * 1000 + calendar.get(14);
            new DiffEntry(9, aRootObject, 3, time);
            // Order matters: the base must be read from the stream before the id map is collected
            // and the differences are recorded against it.
            aRootObject.readSaveBase(dataStream);
            aRootObject.collectIdMap(idMap);
            aRootObject.recordDiffs();
            // A type 2 entry carries the collected id map as a plain int array; remapObjectIds
            // reads the same type back as records of ids during a load.
            DiffEntry idEntry = new DiffEntry(aRootObject);
            idEntry.type = 2;
            idEntry.intValues = new int[idMap.size];
            int i = 0;
            while (i < idMap.size) {
                // The left index is taken before i++ runs, so item k is copied to slot k.
                idEntry.intValues[i] = idMap.items[i++];
            }
            dataStream.close();
            urlStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            this.applet.g_MaskEventF = false;
            this.applet.ShowSysMsg("");
            return "";
        } finally {
            // Closing again here covers the exception path, where the close calls at the end of
            // the try were never reached.
            try {
                if (urlStream != null) {
                    urlStream.close();
                }
            } catch (Exception e) {
            }
        }
        int i = 0;
        DiffEntry previous = null;
        StringBuffer buffer = new StringBuffer();
        // Each entry is encoded relative to the one before it, the first against null; loadData
        // decodes in the same order with the same previous entry, so the entries must not be
        // reordered.
        while (i < this.applet.LoadSaveDiffDataList.size) {
            DiffEntry entry = (DiffEntry) this.applet.LoadSaveDiffDataList.items[i++];
            buffer.append(entry.encodeDiff(previous));
            previous = entry;
        }
        String diffText = buffer.toString();
        // Any existing query is cut off so an old "?D=" payload is not carried into the new URL.
        this.baseUrl = this.applet.getDocumentBase().toString();
        int queryIndex = this.baseUrl.indexOf("?");
        if (queryIndex != -1) {
            this.baseUrl = this.baseUrl.substring(0, queryIndex);
        }
        // With no recorded differences the bare document URL is returned, without "?D=" or
        // exported data.
        if (diffText.length() != 0) {
            ByteEncoder encoder = new ByteEncoder();
            String encoded = encoder.encode(diffText);
            // The length counts the encoded diff plus the three characters of "?D="; for a 60
            // character base and a 400 character encoding it is 463.
            int urlLength = this.baseUrl.length() + "?D=".length() + encoded.length();
            // Short URLs are padded up to 2000 characters
            if (urlLength < 2000) {
                // The whole text is encoded again with the exported data appended, so the first
                // encoding is discarded; the budget passed, 1537 in the example above, is measured
                // before encoding, so the final URL length depends on how the encoder expands the
                // exported text.
                encoded = encoder
                        .encode(diffText + this.applet.WBMode.exportData(2000 - urlLength));
            }
            this.baseUrl = this.baseUrl + "?D=" + encoded;
        }
        // Reached only on success; clears the mask and status set at the top.
        this.applet.g_MaskEventF = false;
        this.applet.ShowSysMsg("");
        return this.baseUrl;
    }

    // Reads an encoded save-data URL string (the part after "?D=" or
    // "?d=") and restores object states.
    public int loadData(SimObject aRootObject, String aUrl) {
        // Holds the code returned when the diff records are applied; 0 means no record failed.
        int errorCode = 0;
        int pos = 0;
        // The previous decoded entry, passed to each decodeDiff so deltas resolve against the
        // entry before them, the same chain saveData built.
        DiffEntry lastEntry = null;
        // Keeps a parent's flags while bit 128 is set on it for a refresh, so they can be written
        // back afterwards.
        byte prevFlags = 0;
        // Whitespace and control bytes are removed first, so a URL broken across lines or padded
        // with spaces still parses.
        String trimmed = this.stripWhitespace(aUrl);
        System.currentTimeMillis();
        // An empty string, or one without a payload key, returns 0 before the applet is touched,
        // so no status message or event mask is set.
        if (trimmed.length() == 0) {
            return 0;
        } else {
            int keyIndex = trimmed.indexOf("?D=");
            if (keyIndex == -1) {
                keyIndex = trimmed.indexOf("?d=");
            }
            if (keyIndex == -1) {
                return 0;
            }
            // keyIndex points at "?", so adding 2 and then 1 in the substring skips all three key
            // characters; for "x?D=abc" the key is at 1 and the payload starts at 4, giving "abc".
            keyIndex += 2;
            this.applet = aRootObject.applet;
            this.applet.g_MaskEventF = true;
            this.applet.ShowSysMsg("\u30c7\u30fc\u30bf\u8aad\u8fbc\u4e2d");
            // Entries decoded below are collected on this shared list, so it is emptied first.
            this.applet.LoadSaveDiffDataList.size = 0;
            String encoded = trimmed.substring(keyIndex + 1);
            ByteEncoder encoder = new ByteEncoder();
            String decoded = encoder.decode(encoded);
            // A decoded value of "*" is treated as a failed decode: the load target is cleared, an
            // error dialog is shown and 1 is returned without changing any object.
            if (decoded.equals("*")) {
                this.applet.SimMainF.loadTarget = null;
                this.applet.g_MaskEventF = false;
                this.applet.ShowSysMsg("");
                ValueUtil.showMessage(this.applet, "\u30c7\u30fc\u30bf\u8aad\u8fbc\u30a8\u30e9\u30fc",
                        "\u30c7\u30fc\u30bf\u306e\u30c1\u30a7\u30c3\u30af\u30b5\u30e0\uff08\u5408\u8a08\uff09\u304c\u6b63\u3057\u304f\u3042\u308a\u307e\u305b\u3093\u3002",
                        "\u9014\u4e2d\u3067\u5207\u308c\u3066\u3044\u308b\u53ef\u80fd\u6027\u304c\u3042\u308a\u307e\u3059\u3002\u8aad\u8fbc\u3092\u30ad\u30e3\u30f3\u30bb\u30eb\u3057\u307e\u3059\u3002");
                return 1;
            }
            // A 'W' at an entry boundary starts the exported data that saveData appended;
            // importData returns how many characters it consumed and decoding stops there.
            while (pos < decoded.length()) {
                if (decoded.charAt(pos) == 'W') {
                    pos += this.applet.WBMode.importData(decoded.substring(pos));
                    break;
                }
                DiffEntry newEntry = new DiffEntry(aRootObject);
                pos = newEntry.decodeDiff(decoded, pos, lastEntry);
                lastEntry = newEntry;
            }
            // If decoding did not end exactly at the end of the text, every decoded entry is
            // dropped, so nothing is applied and the method returns 0 without an error dialog.
            if (pos != decoded.length()) {
                this.applet.LoadSaveDiffDataList.size = 0;
            }
            // The base resource is only reread when at least one entry survived decoding.
            if (this.applet.LoadSaveDiffDataList.size != 0) {
                InputStream urlStream = null;
                try {
                    urlStream = this.applet.Loadurl.openConnection()
                            .getInputStream();
                    DataInputStream dataStream = new DataInputStream(urlStream);
                    ResourceArchive archive = new ResourceArchive(dataStream, null);
                    // The same version checks as in saveData apply, but here they show a dialog
                    // and return 2 for -1 and 3 for above 300.
                    if (archive.versionMinor == -1) {
                        this.applet.SimMainF.loadTarget = null;
                        this.applet.g_MaskEventF = false;
                        this.applet.ShowSysMsg("");
                        ValueUtil.showMessage(this.applet, "\u30c7\u30fc\u30bf\u8aad\u8fbc\u30a8\u30e9\u30fc",
                                "\u30d0\u30fc\u30b8\u30e7\u30f3\u60c5\u5831\u304c\u6b63\u3057\u304f\u8aad\u307f\u53d6\u308c\u307e\u305b\u3093\u3002",
                                "\u8aad\u8fbc\u3092\u30ad\u30e3\u30f3\u30bb\u30eb\u3057\u307e\u3059\u3002");
                        return 2;
                    } else if (archive.versionMinor > 300) {
                        this.applet.SimMainF.loadTarget = null;
                        this.applet.g_MaskEventF = false;
                        this.applet.ShowSysMsg("");
                        ValueUtil.showMessage(this.applet, "\u30c7\u30fc\u30bf\u8aad\u8fbc\u30a8\u30e9\u30fc",
                                "\u30d0\u30fc\u30b8\u30e7\u30f3\u60c5\u5831\u304c\u6b63\u3057\u304f\u8aad\u307f\u53d6\u308c\u307e\u305b\u3093\u3002",
                                "\u8aad\u8fbc\u3092\u30ad\u30e3\u30f3\u30bb\u30eb\u3057\u307e\u3059\u3002");
                        return 3;
                    }
                    // Skips the int that follows the header, as saveData does, before loadAndDiff
                    // reads the base.
                    dataStream.readInt();
                    ObjectList objectList = new ObjectList();
                    IntList codes = new IntList();
                    // The steps run in this order: objects beyond the base table are removed and
                    // removed base objects restored, the base is reloaded into the tree while
                    // objectList and codes are filled as parallel lists, copied objects are
                    // recreated from the id map, and objects named by type 1 entries are deleted.
                    this.removeAddedObjects();
                    this.clearLoadFlags();
                    aRootObject.loadAndDiff(dataStream, objectList, codes);
                    this.remapObjectIds();
                    this.deleteMarkedObjects();
                    // Code 0 marks a ValueData entry; any other code is a SimObject whose matching
                    // property is refreshed, using the same subtype numbers as type 3 records in
                    // applyDiffRecords.
                    for (int i = 0; i < objectList.size; i++) {
                        if (codes.items[i] == 0) {
                            ValueData valueData = (ValueData) objectList.items[i];
                            if (valueData.hasNewValues) {
                                this.applet.SimMainF.markDirty(valueData);
                            }
                        } else {
                            SimObject simObject = (SimObject) objectList.items[i];
                            if (simObject.parent != null) {
                                // Bit 128 is set on the parent only for the duration of the
                                // refresh call, and the earlier flags are written back after it.
                                prevFlags = simObject.parent.flags;
                                simObject.parent.flags |= 128;
                            }
                            switch (codes.items[i]) {
                                case 1:
                                    simObject.applyFrame(1);
                                    break;
                                case 2:
                                    simObject.refreshPosX(true);
                                    break;
                                case 3:
                                    simObject.refreshPosY(true);
                                    break;
                                case 4:
                                    simObject.refreshOpacity(true);
                                    break;
                                case 5:
                                    simObject.refreshAngle(true);
                                    break;
                                case 6:
                                    simObject.refreshScaleX(true);
                                    break;
                                case 8:
                                    simObject.refreshScaleY(true);
                                    break;
                                case 10:
                                    simObject.refreshText(true);
                            }
                            if (simObject.parent != null) {
                                simObject.parent.flags = prevFlags;
                            }
                        }
                    }
                    // The stored values are applied only after the tree has been brought back to
                    // its base state, so each record lands on the base object it was saved
                    // against.
                    errorCode |= this.applyDiffRecords();
                    aRootObject.updateTree();
                    // The main object list is emptied and rebuilt from the root before it is
                    // refreshed.
                    this.applet.SimMainF.objList.size = 0;
                    this.applet.SimMainF.rebuildFor(aRootObject);
                    this.applet.SimMainF.refreshFor(aRootObject);
                    dataStream.close();
                    urlStream.close();
                    // A nonzero code still leaves the applied records in place; the dialog only
                    // reports it and the code is returned.
                    if (errorCode != 0) {
                        ValueUtil.showMessage(this.applet, "\u4fdd\u5b58\u30c7\u30fc\u30bf\u8aad\u8fbc\u30a8\u30e9\u30fc " + errorCode,
                                "\u4fdd\u5b58\uff83\uff9e\uff70\uff80(\uff71\uff84\uff9e\uff9a\uff7d\u306e?D=\u4ee5\u964d\u306e\u6587\u5b57\u5217)\u304c\u58ca\u308c\u3066\u3044\u308b\u304b\u3001\u4fdd\u5b58\u6642\u3068",
                                "\uff8d\uff9f\uff70\uff7c\uff9e\uff83\uff9e\uff70\uff80\u304c\u7570\u306a\u3063\u3066\u3044\u308b\u53ef\u80fd\u6027\u304c\u3042\u308a\u307e\u3059\u3002\u8aad\u8fbc\u3092\u4e2d\u65ad\u3057\u307e\u3059\u3002");
                    }
                } catch (Exception e) {
                    // Any exception during the reload or the apply steps ends the load with 4,
                    // after clearing the load target and the status.
                    e.printStackTrace();
                    this.applet.SimMainF.loadTarget = null;
                    this.applet.g_MaskEventF = false;
                    this.applet.ShowSysMsg("");
                    ValueUtil.showMessage(this.applet, "\u4fdd\u5b58\u30c7\u30fc\u30bf\u8aad\u8fbc\u30a8\u30e9\u30fc",
                            "\u4fdd\u5b58\uff83\uff9e\uff70\uff80(\uff71\uff84\uff9e\uff9a\uff7d\u306e?D=\u4ee5\u964d\u306e\u6587\u5b57\u5217)\u304c\u58ca\u308c\u3066\u3044\u308b\u304b\u3001\u4fdd\u5b58\u6642\u3068",
                            "\uff8d\uff9f\uff70\uff7c\uff9e\uff83\uff9e\uff70\uff80\u304c\u7570\u306a\u3063\u3066\u3044\u308b\u53ef\u80fd\u6027\u304c\u3042\u308a\u307e\u3059\u3002\u8aad\u8fbc\u3092\u4e2d\u65ad\u3057\u307e\u3059\u3002");
                    return 4;
                } finally {
                    try {
                        if (urlStream != null) {
                            urlStream.close();
                        }
                    } catch (Exception e) {
                    }
                }
            }
            // Reached after a normal load or when no entries were decoded; errorCode is then 0 or
            // the code from applyDiffRecords.
            this.applet.SimMainF.loadTarget = null;
            this.applet.g_MaskEventF = false;
            this.applet.ShowSysMsg("");
            return errorCode;
        }
    }

    /**
     * Deletes every object at table indices from LoadDataTblCount upward, so only the first
     * LoadDataTblCount slots keep their objects before the base is reloaded.
     */
    void removeAddedObjects() {
        for (int i = this.applet.LoadDataTblCount; i < this.applet.ObjTbl.length; i++) {
            if (this.applet.ObjTbl[i] != null) {
                SimObject simObject = this.applet.ObjTbl[i];
                simObject.deleteAt(-1);
            }
        }
    }

    /**
     * Restores each object in the first LoadDataTblCount slots whose removed flag is set, walking
     * from the highest index down.
     */
    void clearLoadFlags() {
        for (int i = this.applet.LoadDataTblCount - 1; i >= 0; i--) {
            if (this.applet.ObjTbl[i] != null) {
                SimObject simObject = this.applet.ObjTbl[i];
                if (simObject.removed) {
                    simObject.removed = false;
                    // Bits 0x11 are set only while scripts run, connectors update and the object
                    // is marked dirty with 115; the mask 0xFFFFFFEE then clears exactly those two
                    // bits, whether or not they were set before, and leaves every other redraw bit
                    // as it was.
                    simObject.redrawFlags |= 0x11;
                    simObject.runScripts(true);
                    simObject.updateConnectors();
                    simObject.markDirty(115);
                    simObject.redrawFlags &= 0xFFFFFFEE;
                }
            }
        }
    }

    /**
     * Deletes the object named by each type 1 entry; indices outside the table and empty slots are
     * ignored. loadData runs it after remapObjectIds, so an index may also name an object just
     * recreated from the id map.
     */
    void deleteMarkedObjects() {
        for (int i = 0; i < this.applet.LoadSaveDiffDataList.size; i++) {
            DiffEntry diffEntry = (DiffEntry) this.applet.LoadSaveDiffDataList.items[i];
            if (diffEntry.type == 1 && diffEntry.index >= 0
                    && diffEntry.index < this.applet.ObjTbl.length) {
                SimObject simObject = this.applet.ObjTbl[diffEntry.index];
                if (simObject != null) {
                    simObject.deleteAt(-1);
                }
            }
        }
    }

    /**
     * Recreates objects from each type 2 entry's int table, which is split into records of five
     * ints (source id, parent id, new id, kind, descendant count), each followed by
     * descendant-count extra ints.
     */
    void remapObjectIds() {
        for (int i = 0; i < this.applet.LoadSaveDiffDataList.size; i++) {
            DiffEntry diffEntry = (DiffEntry) this.applet.LoadSaveDiffDataList.items[i];
            if (diffEntry.type == 2) {
                this.applet.OrgAndNewIdTbl = diffEntry.intValues;
                // The step of 5 plus the j += descendantCount below moves past a whole record; a
                // record at 0 with count 3 has its extra ints at 5 to 7 and the next record at 8.
                for (int j = 0; j < this.applet.OrgAndNewIdTbl.length; j += 5) {
                    int srcId = this.applet.OrgAndNewIdTbl[j];
                    int parentId = this.applet.OrgAndNewIdTbl[j + 1];
                    int newId = this.applet.OrgAndNewIdTbl[j + 2];
                    int kind = this.applet.OrgAndNewIdTbl[j + 3];
                    int descendantCount = this.applet.OrgAndNewIdTbl[j + 4];
                    int descendantPos = j + 5;
                    j += descendantCount;
                    // A new id that already has an object is skipped with a console warning, so
                    // the existing object is kept.
                    if (newId < this.applet.ObjTbl.length && this.applet.ObjTbl[newId] != null) {
                        System.out.println("LoadData Warn. Obj is already loaded.");
                    } else {
                        SimObject sourceObject = this.applet.ObjTbl[srcId];
                        SimObject parentObject = this.applet.ObjTbl[parentId];
                        // The table and this index are left on the applet for the SimObject
                        // constructor; the index is the record start plus its descendant count, 3
                        // in the example above, while descendantPos, 5, is passed directly.
                        this.applet.OrgAndNewIdTblIdx = j;
                        SimObject newObject = new SimObject(parentObject, sourceObject, newId, kind, descendantPos);
                        // The copy takes the same place as its source in every frame of the
                        // parent: each slot holding the source gets a new slot appended at the end
                        // with the same position, scale, angle, opacity and frame time, but the
                        // new object as child.
                        for (int frameIdx = 0; frameIdx < parentObject.frameNames.length; frameIdx++) {
                            ElementList elementList = parentObject.frames[frameIdx];
                            if (elementList != null) {
                                // The bound is reread on each pass, so appended slots are visited
                                // too, but their child is the new object, so they never match and
                                // the loop ends.
                                for (int elemIdx = 0; elemIdx < elementList.count; elemIdx++) {
                                    Placement effectParams = elementList.slots[elemIdx];
                                    if (effectParams.child == sourceObject) {
                                        Placement copy = new Placement();
                                        copy.child = newObject;
                                        copy.opacity = effectParams.opacity;
                                        copy.posX = effectParams.posX;
                                        copy.posY = effectParams.posY;
                                        copy.scaleX = effectParams.scaleX;
                                        copy.scaleY = effectParams.scaleY;
                                        copy.angle = effectParams.angle;
                                        copy.frameTime = effectParams.frameTime;
                                        // After resize the last slot, at count - 1, receives the
                                        // copy.
                                        elementList.resize(elementList.count + 1);
                                        elementList.slots[elementList.count - 1] = copy;
                                    }
                                }
                            }
                        }
                    }
                }
                // The shared table is cleared after each type 2 entry once all its records are
                // handled.
                this.applet.OrgAndNewIdTbl = null;
            }
        }
    }

    /**
     * Applies the decoded records in two passes: the first writes raw values into objects, value
     * data and placements, the second triggers refreshes and change notices once every value is in
     * place, so no refresh sees a half-applied state. Records whose index is outside the object
     * table set code 1. The result is the code set most recently, not a combination, and it is 0
     * only when no record failed.
     */
    int applyDiffRecords() {
        int errorCode = 0;
        // Holds a parent's flags during the second pass while bit 128 is set for a refresh.
        byte prevFlags = 0;
        for (int i = 0; i < this.applet.LoadSaveDiffDataList.size; i++) {
            DiffEntry diffEntry = (DiffEntry) this.applet.LoadSaveDiffDataList.items[i];
            int type = diffEntry.type;
            if (diffEntry.index >= 0
                    && diffEntry.index < this.applet.ObjTbl.length) {
                // Type 3 sets one transform field or the text per subtype; 1 goes through
                // setFrameTimeQuiet and the others are plain field writes, refreshed in the second
                // pass.
                if (type == 3) {
                    SimObject simObject = this.applet.ObjTbl[diffEntry.index];
                    switch (diffEntry.subType) {
                        case 1:
                            simObject.setFrameTimeQuiet(diffEntry.doubleValue);
                            break;
                        case 2:
                            simObject.posX = diffEntry.doubleValue;
                            break;
                        case 3:
                            simObject.posY = diffEntry.doubleValue;
                            break;
                        case 4:
                            simObject.opacity = diffEntry.intValue;
                            break;
                        case 5:
                            simObject.angle = diffEntry.doubleValue;
                            break;
                        case 6:
                            simObject.scaleX = diffEntry.doubleValue;
                            break;
                        case 8:
                            simObject.scaleY = diffEntry.doubleValue;
                            break;
                        case 10:
                            simObject.text = diffEntry.stringValue;
                    }
                } else if (type == 4) {
                    // Type 4 sets playback and state fields; int values are narrowed by the casts,
                    // so a byte field keeps only the low 8 bits and a short field the low 16.
                    SimObject simObject = this.applet.ObjTbl[diffEntry.index];
                    switch (diffEntry.subType) {
                        case 0:
                            simObject.flags = (byte) diffEntry.intValue;
                            break;
                        case 1:
                            simObject.startOnShow = diffEntry.boolValue;
                            break;
                        case 2:
                            simObject.rewindOnShow = diffEntry.boolValue;
                            break;
                        case 3:
                            simObject.loop = diffEntry.boolValue;
                            break;
                        case 4:
                            simObject.snap = diffEntry.boolValue;
                            break;
                        case 5:
                            simObject.clickAction = (byte) diffEntry.intValue;
                            break;
                        case 6:
                            simObject.editMode = (byte) diffEntry.intValue;
                            break;
                        case 7:
                            simObject.endMode = (byte) diffEntry.intValue;
                            break;
                        case 8:
                            simObject.repeats = (byte) diffEntry.intValue;
                            break;
                        case 9:
                            simObject.direction = (byte) diffEntry.intValue;
                            break;
                        case 10:
                            simObject.playing = diffEntry.boolValue;
                            break;
                        case 11:
                            simObject.seeking = (byte) diffEntry.intValue;
                            break;
                        case 12:
                            simObject.pageOnClick = (short) diffEntry.intValue;
                            break;
                        case 13:
                            simObject.repeatsLeft = (short) diffEntry.intValue;
                            break;
                        case 14:
                            simObject.frameMs = diffEntry.intValue;
                            break;
                        case 15:
                            simObject.randMin = (short) diffEntry.intValue;
                            break;
                        case 16:
                            simObject.randMax = (short) diffEntry.intValue;
                            break;
                        case 17:
                            simObject.delayMs = diffEntry.intValue;
                            break;
                        case 18:
                            simObject.transition = diffEntry.intValue;
                            break;
                        case 19:
                            simObject.lastTime = diffEntry.doubleValue;
                            break;
                        case 20:
                            simObject.seekTarget = diffEntry.intValue;
                    }
                } else if (type == 5) {
                    // Type 5 stores one frame duration, with subType as the frame index; the array
                    // is made on first use with one slot per frame name, and an index outside the
                    // frames gives code 2.
                    SimObject simObject = this.applet.ObjTbl[diffEntry.index];
                    if (diffEntry.subType >= 0
                            && diffEntry.subType < simObject.frameNames.length) {
                        if (simObject.frameDurations == null) {
                            simObject.frameDurations = new int[simObject.frameNames.length];
                        }
                        simObject.frameDurations[diffEntry.subType] = diffEntry.intValue;
                    } else {
                        errorCode = 2;
                    }
                } else if (type == 6) {
                    // Type 6 works the same way for frame flags and gives code 3 for a bad frame
                    // index.
                    SimObject simObject = this.applet.ObjTbl[diffEntry.index];
                    if (diffEntry.subType >= 0
                            && diffEntry.subType < simObject.frameNames.length) {
                        if (simObject.frameFlags == null) {
                            simObject.frameFlags = new int[simObject.frameNames.length];
                        }
                        simObject.frameFlags[diffEntry.subType] = diffEntry.intValue;
                    } else {
                        errorCode = 3;
                    }
                } else if (type == 7) {
                    // Type 7 edits the placement that puts this object into its parent's frame at
                    // frameIndex and slotIndex; a frame index outside the parent's frames gives
                    // code 4.
                    SimObject simObject = this.applet.ObjTbl[diffEntry.index];
                    SimObject parentObject = simObject.parent;
                    if (diffEntry.frameIndex >= 0
                            && diffEntry.frameIndex < parentObject.frameNames.length) {
                        // For any subtype but 7 the frame list is created or grown so slotIndex
                        // exists, then the slot's child is set to this object; a list of count 2
                        // with slotIndex 4 is resized to 5.
                        if (diffEntry.subType != 7) {
                            if (parentObject.frames[diffEntry.frameIndex] == null) {
                                parentObject.frames[diffEntry.frameIndex] = new ElementList(diffEntry.slotIndex + 1);
                            } else if (diffEntry.slotIndex >= parentObject.frames[diffEntry.frameIndex].count) {
                                parentObject.frames[diffEntry.frameIndex].resize(diffEntry.slotIndex + 1);
                            }
                            parentObject.frames[diffEntry.frameIndex].slots[diffEntry.slotIndex].child = simObject;
                        } else if (parentObject.frames[diffEntry.frameIndex] != null) {
                            // Sub type 7 removes the object from the parent's list
                            ElementList newList = null;
                            int removeIdx = -1;
                            for (int k = 0; k < parentObject.frames[diffEntry.frameIndex].count; k++) {
                                if (parentObject.frames[diffEntry.frameIndex].slots[k].child == simObject) {
                                    removeIdx = k;
                                    break;
                                }
                            }
                            // Removal copies every other slot into a list one shorter, so count 3
                            // with the object at 1 keeps slots 0 and 2; when the object was the
                            // only slot the frame list becomes null, and if it is not found the
                            // list is left alone.
                            if (removeIdx != -1) {
                                if (parentObject.frames[diffEntry.frameIndex].count != 1) {
                                    newList = new ElementList(parentObject.frames[diffEntry.frameIndex].count - 1);
                                    int write = 0;
                                    for (int k = 0; k < parentObject.frames[diffEntry.frameIndex].count; k++) {
                                        if (k != removeIdx) {
                                            newList.slots[write++] = parentObject.frames[diffEntry.frameIndex].slots[k];
                                        }
                                    }
                                }
                                parentObject.frames[diffEntry.frameIndex] = newList;
                            }
                        }
                        // Subtype 7 has no case here, so a removal changes nothing else.
                        switch (diffEntry.subType) {
                            case 0:
                                parentObject.frames[diffEntry.frameIndex].slots[diffEntry.slotIndex].opacity = diffEntry.intValue;
                                break;
                            case 1:
                                parentObject.frames[diffEntry.frameIndex].slots[diffEntry.slotIndex].posX = diffEntry.doubleValue;
                                break;
                            case 2:
                                parentObject.frames[diffEntry.frameIndex].slots[diffEntry.slotIndex].posY = diffEntry.doubleValue;
                                break;
                            case 3:
                                parentObject.frames[diffEntry.frameIndex].slots[diffEntry.slotIndex].scaleX = diffEntry.doubleValue;
                                break;
                            case 4:
                                parentObject.frames[diffEntry.frameIndex].slots[diffEntry.slotIndex].scaleY = diffEntry.doubleValue;
                                break;
                            case 5:
                                parentObject.frames[diffEntry.frameIndex].slots[diffEntry.slotIndex].angle = diffEntry.doubleValue;
                                break;
                            case 6:
                                parentObject.frames[diffEntry.frameIndex].slots[diffEntry.slotIndex].frameTime = diffEntry.doubleValue;
                        }
                    } else {
                        errorCode = 4;
                    }
                } else if (type == 8) {
                    // Type 8 either fills a chart's cells, for subtype -1 on a kind 12 object, or
                    // writes a ValueData found through the object's varRefs; anything else gives
                    // code 5.
                    SimObject simObject = this.applet.ObjTbl[diffEntry.index];
                    if (diffEntry.subType == -1
                            && simObject.kind == 12) {
                        // Without changedIndices every cell is replaced in order and cells past
                        // the end of stringValues become empty strings; with them only the listed
                        // cells change, and indices beyond the cell array are skipped.
                        if (diffEntry.changedIndices == null) {
                            for (int k = 0; k < ((ChartRenderer) simObject.behavior.renderer).cells.length; k++) {
                                if (diffEntry.stringValues.length > k) {
                                    ((ChartRenderer) simObject.behavior.renderer).cells[k] = diffEntry.stringValues[k];
                                } else {
                                    ((ChartRenderer) simObject.behavior.renderer).cells[k] = "";
                                }
                            }
                        } else {
                            for (int k = 0; k < diffEntry.changedIndices.length; k++) {
                                if (diffEntry.changedIndices[k] < ((ChartRenderer) simObject.behavior.renderer).cells.length) {
                                    ((ChartRenderer) simObject.behavior.renderer).cells[diffEntry.changedIndices[k]] = diffEntry.stringValues[k];
                                }
                            }
                        }
                    } else if (diffEntry.subType >= 0
                            && simObject.varRefs != null
                            && diffEntry.subType < simObject.varRefs.length - 1) {
                        // varRefs is offset by one, so subType 0 reads varRefs[1]; that is why
                        // subType must stay below length - 1.
                        int valueIndex = simObject.varRefs[diffEntry.subType + 1];
                        ValueData valueData = this.applet.ValDataTbl[valueIndex];
                        int count = valueData.count;
                        // The low 4 bits of flags give the value type, 0 double, 1 int and 2
                        // string, and bit 64 says whether pending new values were saved.
                        valueData.setValueType((byte) (diffEntry.flags & 15));
                        valueData.hasNewValues = (diffEntry.flags & 64) != 0;
                        valueData.sizeLimit = 65536;
                        // A null changedIndices means the whole array was saved and replaces the
                        // old one, setting count to its length; otherwise only the listed indices
                        // are overwritten and count stays as it was.
                        switch (diffEntry.flags & 15) {
                            case 0:
                                if (diffEntry.changedIndices == null) {
                                    valueData.doubleValues = diffEntry.doubleValues;
                                    count = diffEntry.doubleValues.length;
                                } else {
                                    for (int k = 0; k < diffEntry.changedIndices.length; k++) {
                                        valueData.doubleValues[diffEntry.changedIndices[k]] = diffEntry.doubleValues[k];
                                    }
                                }
                                break;
                            case 1:
                                if (diffEntry.changedIndices == null) {
                                    valueData.intValues = diffEntry.intValues;
                                    count = diffEntry.intValues.length;
                                } else {
                                    for (int k = 0; k < diffEntry.changedIndices.length; k++) {
                                        valueData.intValues[diffEntry.changedIndices[k]] = diffEntry.intValues[k];
                                    }
                                }
                                break;
                            case 2:
                                if (diffEntry.changedIndices == null) {
                                    valueData.stringValues = diffEntry.stringValues;
                                    count = diffEntry.stringValues.length;
                                } else {
                                    for (int k = 0; k < diffEntry.changedIndices.length; k++) {
                                        valueData.stringValues[diffEntry.changedIndices[k]] = diffEntry.stringValues[k];
                                    }
                                }
                        }
                        valueData.count = count;
                        // The last dimension takes whatever the other dimensions leave
                        int stride = 1;
                        // Example: dims [3, 0] with count 12 gives stride 3 and a last dimension
                        // of 4; with a single dimension the stride stays 1 and it takes the whole
                        // count.
                        if (valueData.dimCount != 0) {
                            for (int k = 0; k < valueData.dimCount - 1; k++) {
                                stride *= valueData.dims[k];
                            }
                            valueData.dims[valueData.dimCount - 1] = count / stride;
                        }
                        // When new values were saved they are applied the same way, full or
                        // sparse; otherwise fresh empty new-value arrays of count length are made.
                        // Either way every element is flagged as changed.
                        if (valueData.hasNewValues) {
                            switch (diffEntry.flags & 15) {
                                case 0:
                                    if (diffEntry.newChangedIndices == null) {
                                        valueData.newDoubleValues = diffEntry.newDoubleValues;
                                    } else {
                                        for (int k = 0; k < diffEntry.newChangedIndices.length; k++) {
                                            valueData.newDoubleValues[diffEntry.newChangedIndices[k]] = diffEntry.newDoubleValues[k];
                                        }
                                    }
                                    break;
                                case 1:
                                    if (diffEntry.newChangedIndices == null) {
                                        valueData.newIntValues = diffEntry.newIntValues;
                                    } else {
                                        for (int k = 0; k < diffEntry.newChangedIndices.length; k++) {
                                            valueData.newIntValues[diffEntry.newChangedIndices[k]] = diffEntry.newIntValues[k];
                                        }
                                    }
                                    break;
                                case 2:
                                    if (diffEntry.newChangedIndices == null) {
                                        valueData.newStringValues = diffEntry.newStringValues;
                                    } else {
                                        for (int k = 0; k < diffEntry.newChangedIndices.length; k++) {
                                            valueData.newStringValues[diffEntry.newChangedIndices[k]] = diffEntry.newStringValues[k];
                                        }
                                    }
                            }
                            valueData.changed = new boolean[valueData.count];
                            for (int k = 0; k < valueData.count; k++) {
                                valueData.changed[k] = true;
                            }
                        } else {
                            switch (diffEntry.flags & 15) {
                                case 0:
                                    valueData.newDoubleValues = new double[valueData.count];
                                    break;
                                case 1:
                                    valueData.newIntValues = new int[valueData.count];
                                    break;
                                case 2:
                                    valueData.newStringValues = new String[valueData.count];
                            }
                            valueData.changed = new boolean[valueData.count];
                            for (int k = 0; k < valueData.count; k++) {
                                valueData.changed[k] = true;
                            }
                        }
                    } else {
                        errorCode = 5;
                    }
                } else if (type == 9) {
                    // Type 9 subtype 0 sets the value of a kind 5 object's form control; other
                    // subtypes and kinds are ignored here.
                    SimObject simObject = this.applet.ObjTbl[diffEntry.index];
                    if (diffEntry.subType == 0
                            && simObject.kind == 5) {
                        ((FormControl) simObject.behavior.renderer).value = diffEntry.intValue;
                    }
                } else if (type == 10) {
                    // Type 10 replaces the link ids of the value data at this index and type 11
                    // the event table of the object at this index; both keep the entry's array
                    // itself.
                    this.applet.ValDataTbl[diffEntry.index].linkIds = diffEntry.intValues;
                } else if (type == 11) {
                    this.applet.ObjTbl[diffEntry.index].eventTable = diffEntry.intValues;
                }
            } else {
                errorCode = 1;
            }
        }
        // Second pass: same bounds check and codes as the first, now running the refresh side of
        // each record.
        for (int i = 0; i < this.applet.LoadSaveDiffDataList.size; i++) {
            DiffEntry diffEntry = (DiffEntry) this.applet.LoadSaveDiffDataList.items[i];
            int type = diffEntry.type;
            if (diffEntry.index >= 0
                    && diffEntry.index < this.applet.ObjTbl.length) {
                if (type == 3) {
                    SimObject simObject = this.applet.ObjTbl[diffEntry.index];
                    // Bit 128 is set on the parent only around the refresh, as in loadData, and
                    // the earlier flags are written back after it.
                    if (simObject.parent != null) {
                        prevFlags = simObject.parent.flags;
                        simObject.parent.flags |= 128;
                    }
                    switch (diffEntry.subType) {
                        case 1:
                            // A frame time change is refreshed and then frame 1 is applied,
                            // matching code 1 in loadData.
                            simObject.refreshFrameTime();
                            simObject.applyFrame(1);
                            break;
                        case 2:
                            simObject.refreshPosX(true);
                            break;
                        case 3:
                            simObject.refreshPosY(true);
                            break;
                        case 4:
                            simObject.refreshOpacity(true);
                            break;
                        case 5:
                            simObject.refreshAngle(true);
                            break;
                        case 6:
                            simObject.refreshScaleX(true);
                            break;
                        case 8:
                            simObject.refreshScaleY(true);
                            break;
                        case 10:
                            simObject.refreshText(true);
                    }
                    if (simObject.parent != null) {
                        simObject.parent.flags = prevFlags;
                    }
                } else if (type == 8) {
                    // Chart cells only mark the behavior dirty; value data is marked dirty in the
                    // main list when new values are pending, and its change notice is always sent.
                    SimObject simObject = this.applet.ObjTbl[diffEntry.index];
                    if (diffEntry.subType == -1 && simObject.kind == 12) {
                        simObject.behavior.dirty = true;
                    } else if (diffEntry.subType >= 0
                            && simObject.varRefs != null
                            && diffEntry.subType < simObject.varRefs.length - 1) {
                        int valueIndex = simObject.varRefs[diffEntry.subType + 1];
                        ValueData valueData = this.applet.ValDataTbl[valueIndex];
                        if (valueData.hasNewValues) {
                            this.applet.SimMainF.markDirty(valueData);
                        }
                        valueData.notifyChanged();
                    } else {
                        errorCode = 5;
                    }
                } else if (type == 9 && diffEntry.subType == 0) {
                    // Form control values only mark the behavior dirty, again only for kind 5
                    // objects.
                    SimObject simObject = this.applet.ObjTbl[diffEntry.index];
                    if (simObject.kind == 5) {
                        simObject.behavior.dirty = true;
                    }
                }
            } else {
                errorCode = 1;
            }
        }
        return errorCode;
    }

    // Drops every byte up to and including the space character.
    String stripWhitespace(String aUrl) {
        // The string is turned into bytes with the platform's default charset and rebuilt only
        // when something was dropped; otherwise the same string object is returned.
        byte[] bytes = aUrl.getBytes();
        byte[] kept = new byte[bytes.length];
        int readPos = 0;
        int writePos = 0;
        while (readPos < bytes.length) {
            // Only bytes whose signed value is above 32 are kept, which removes spaces, tabs, line
            // breaks and other control bytes.
            if (bytes[readPos] > 32) {
                kept[writePos++] = bytes[readPos];
            }
            ++readPos;
        }
        // The kept bytes are copied into an array of exactly writePos bytes before the string is
        // built.
        if (writePos != readPos) {
            byte[] result = new byte[writePos];
            System.arraycopy(kept, 0, result, 0, writePos);
            return new String(result);
        } else {
            return aUrl;
        }
    }
}
