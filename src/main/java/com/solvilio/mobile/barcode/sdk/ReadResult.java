package com.solvilio.mobile.barcode.sdk;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * An ReadResult object represents one Read Result scanned by Mobile Reader SDK.
 * <p>
 * <code>ReadResult</code> objects may contain the following information.
 *
 * <ul>
 *     <li>{@link #getID() Result ID}</li>
 *     <li>{@link #isGoodRead() isGoodRead}</li>
 *     <li>{@link #getReadString() Decoded string value}</li>
 *     <li>{@link #getImage() Image of barcode scan}</li>
 *     <li>{@link #getImageData() Image of barcode scan as byte array}</li>
 *     <li>{@link #getImageGraphics() Information about decoded graphics}</li>
 *     <li>{@link #getXml() XML information} </li>
 *     <li>{@link #getSymbology() Barcode symbology}</li>
 *     <li>{@link #getParsedText() Parsed value as text}</li>
 *     <li>{@link #getParsedJSON() Parsed value as JSON}</li>
 *     <li>{@link #getIsGS1() Evaluation if read string is GS1 standard}</li>
 * </ul>
 *
 * @see ReadResults
 */
@SuppressWarnings("unused")
public class ReadResult implements Serializable {
    private static final long serialVersionUID = 1L;
    private int resultID;
    private boolean goodRead;
    /**
     * Package-private so the parser can set it directly besides setIsGS1.
     */
    boolean isGS1;
    private String readString;
    private String imageGraphics;
    private String xml;
    private String parsedText;
    private String parsedJSON;
    private byte[] imageData;
    private Symbology symbology;

    ReadResult() {
    }

    /**
     * Returns an integer assigned to each scanned barcode.
     *
     * @return Assigned integer ID.
     */
    public int getID() {
        return resultID;
    }

    /**
     * Returns whether the decoded result is a good read.
     *
     * @return True if the barcode was decoded successfully.
     */
    public boolean isGoodRead() {
        return goodRead;
    }

    /**
     * Returns scanned barcode as String value.
     *
     * @return String representation of the barcode.
     */
    public String getReadString() {
        return readString;
    }

    /**
     * Returns scanned barcode as a bitmap {@link Bitmap}.
     *
     * @return Bitmap of the barcode, or null if the image data cannot be decoded.
     */
    public Bitmap getImage() {
        Bitmap bitmap;
        try {
            // A null or undecodable imageData yields null: the NullPointerException from a null
            // array is caught here too.
            bitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);
        } catch (Exception e) {
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Returns byte array data of recorded barcode image.
     *
     * @return Byte array barcode image data.
     */
    public byte[] getImageData() {
        return imageData;
    }

    /**
     * Returns the barcode image graphic data string.
     *
     * @return The data string of the image graphic.
     */
    public String getImageGraphics() {
        return imageGraphics;
    }

    /**
     * Returns scanned barcode in XML format.
     *
     * @return XML data string of the barcode.
     */
    public String getXml() {
        return xml;
    }

    /**
     * Returns the type of barcode.
     *
     * @return Symbology constant Object {@link Symbology} (e.g. QR, DATAMATRIX).
     */
    public Symbology getSymbology() {
        return symbology;
    }

    /**
     * Returns the parsed result from the decoder as text.
     *
     * @return Parsed {@link String} or null if there is none.
     */
    public String getParsedText() {
        return parsedText;
    }

    /**
     * Returns the JSON string, which describes the parsed result. See {@link #getIsGS1()}.
     *
     * @return JSON {@link String} or null if there is none.
     */
    public String getParsedJSON() {
        return parsedJSON;
    }

    /**
     * @return true if and only if the barcode uses GS1 {@link Symbology}, otherwise returns false
     */
    public boolean getIsGS1() {
        return isGS1;
    }

    /**
     * Setters are package-private so only the SDK builds results; callers see a read-only object.
     */
    void setResultID(int resultID) {
        this.resultID = resultID;
    }

    void setReadString(String readString) {
        this.readString = readString;
    }

    void setImageData(byte[] imageData) {
        // Stores the array as given; later changes to it show through getImageData and alter
        // equals and hashCode.
        this.imageData = imageData;
    }

    void setImageGraphics(String imageGraphics) {
        this.imageGraphics = imageGraphics;
    }

    void setXml(String xml) {
        this.xml = xml;
    }

    void setGoodRead(boolean goodRead) {
        this.goodRead = goodRead;
    }

    void setSymbology(Symbology symbology) {
        this.symbology = symbology;
    }

    void setParsedText(String parsedText) {
        this.parsedText = parsedText;
    }

    void setParsedJSON(String parsedJSON) {
        this.parsedJSON = parsedJSON;
    }

    void setIsGS1(boolean isGS1) {
        this.isGS1 = isGS1;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ReadResult result = (ReadResult) o;
        // imageData is compared by content, matching the Arrays.hashCode term in hashCode so equal
        // results hash equally.
        return resultID == result.resultID && goodRead == result.goodRead && isGS1 == result.isGS1 && Objects.equals(readString, result.readString) && Arrays.equals(imageData, result.imageData) && Objects.equals(imageGraphics, result.imageGraphics) && Objects.equals(xml, result.xml) && symbology == result.symbology && Objects.equals(parsedText, result.parsedText) && Objects.equals(parsedJSON, result.parsedJSON);
    }

    @Override
    public int hashCode() {
        int result = Objects.hash(resultID, goodRead, readString, imageGraphics, xml, symbology, parsedText, parsedJSON, isGS1);
        result = 31 * result + Arrays.hashCode(imageData);
        return result;
    }
}
