/*
 * Fetches the list of over-the-air firmware releases and builds a device-specific firmware image.
 * downloadList() reads a JSON manifest on a background task, parses it with Gson into otauListFile
 * and reports the releases to listeners. prepareImage() downloads the hex image and a key file. It
 * patches configuration words with the key values, the device's Bluetooth address and its crystal
 * trim, recomputes both CRCs and hands listeners a little-endian byte array. When a release has no
 * key file, prepareImage() needs the manifest from an earlier successful downloadList(), because
 * it takes the default key file from it.
 */
package com.ixmezo.melodysmart;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

public class ImageManager {
    // The setting melodysmart.image_server points the image server elsewhere.
    private final String baseUrlString = System.getProperty("melodysmart.image_server", "http://firmware.example/melody_smart_otau/");
    private static final String manifestSuffix = "manifest.json";
    private static final String TAG = ImageManager.class.getSimpleName();
    /**
     * Listeners are called from onPostExecute, which AsyncTask runs on the main thread.
     */
    private ArrayList<ImageManagerListener> listeners = new ArrayList<ImageManagerListener>();
    private byte[] fwData;
    private OtauListFile otauListFile;


    public void registerListener(ImageManagerListener listener) {
        if(listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterListener(ImageManagerListener listener) {
        if(listener != null && listeners.contains(listener)) {
            listeners.remove(listener);
        }
    }



    public String getBaseURL() {
        return baseUrlString;
    }
    public String getManifestFileName() {
        return manifestSuffix;
    }


    public void downloadList() {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    Gson gson = new Gson();
                    // Read desired file from URL
                    String manifestFileContent = new String(downloadFile(baseUrlString + manifestSuffix));
                    otauListFile = gson.fromJson(manifestFileContent, OtauListFile.class);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            protected void onPostExecute(Void arg) {
                // A list that could not be had is handed on as null.
                for(ImageManagerListener l : listeners) {l.onListDownloaded(otauListFile == null ? null : otauListFile.getReleases());}
            }

        }.execute();

    }

    public void prepareImage(final OtauRelease release, final MelodySmartDevice melodySmartDevice) {
        // Device data is read on the calling thread before the task starts, so the background work
        // uses the values as they were at the call.
        final int[] btAddress = melodySmartDevice.getBtAddress();
        final int xtalTrim = melodySmartDevice.getXtalTrim();
        final String imageUrl = baseUrlString + release.getFileName();
        final String keyUrl;
        // A missing or empty key file name on the release means the manifest's default key file is
        // used.
        if(release.getKeyfile() == null || release.getKeyfile().isEmpty())
            keyUrl = baseUrlString + otauListFile.getDefaultKeyfile();
        else
            keyUrl = baseUrlString + release.getKeyfile();
        // A preparation that fails hands on no image, not the one prepared before it.
        fwData = null;
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    BufferedReader imageReader = new BufferedReader( new InputStreamReader(new URL(imageUrl).openConnection().getInputStream()));
                    BufferedReader keyReader = new BufferedReader( new InputStreamReader(new URL(keyUrl).openConnection().getInputStream()));

                    ArrayList<Integer> fwValues = new ArrayList<Integer>();
                    String strLine = "";
                    try {
                        while((strLine = imageReader.readLine()) != null) {
                            // Lines starting with // and blank lines are skipped. Every other line
                            // carries one hex word from character 10 onward, and its index in the
                            // list becomes its position in the image.
                            if(strLine.startsWith("//") || TextUtils.isEmpty(strLine))
                                continue;
                            fwValues.add(Integer.valueOf(strLine.substring(10), 16));
                        }
                        imageReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Returning here leaves fwData null, so listeners receive null.
                        return null;
                    }

                    //number of control header blocks, from control block word 0 bits 15..8
                    int hdrBlocks = fwValues.get(1).intValue() >> 8;
                    // Configuration data starts after word 0, the four-word control headers and
                    // two further words. For example, word 1 = 0x0200 gives hdrBlocks 2 and
                    // cfgDataOffset 11.
                    int cfgDataOffset = hdrBlocks * 4 + 3;

                    try {
                        while((strLine = keyReader.readLine()) != null) {
                            if(strLine.startsWith("//") || TextUtils.isEmpty(strLine))
                                continue;
                            //write in the properties
                            Scanner lineScan = new Scanner(strLine);
                            // Each key line holds a decimal word index and a hex value. The index
                            // counts from the start of the configuration block, not from the start
                            // of the image.
                            int word = lineScan.nextInt(10);
                            int value = lineScan.nextInt(16);

                            fwValues.set(cfgDataOffset + word, Integer.valueOf(value));
                            Log.d(TAG, String.format("Overriding line %d with value %04X", word, value));
                        }
                        keyReader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                        return null;
                    }

                    //write the Bluetooth address, from highest to lowest
                    fwValues.set(cfgDataOffset + 1, (btAddress[4] << 8) | btAddress[5]);
                    fwValues.set(cfgDataOffset + 2, (btAddress[2] << 8) | btAddress[3]);
                    fwValues.set(cfgDataOffset + 3, (btAddress[0] << 8) | btAddress[1]);
                    //also write XTAL trim value
                    fwValues.set(cfgDataOffset + 4, xtalTrim);



                    //calculate and write CRCs
                    //first, enter the calculated crc for the config block into control word 6
                    int confCrc = calculateConfigCrc(fwValues);			
                    // The order matters here. The config CRC lands in word 6, which falls inside
                    // the range hashed for the header CRC whenever there is at least one header
                    // block, so the header CRC must be computed after it.
                    fwValues.set(6, confCrc);
                    //then enter the calculated crc for the control headers into control header 0
                    int hdrCrc = calculateCrcControlHeaders(fwValues);
                    fwValues.set(0, hdrCrc);

                    //put the content of fwValues into the fwData byte array
                    fwData = new byte[fwValues.size() * 2];
                    for(int i=0; i<fwValues.size(); i++) {
                        int val = fwValues.get(i);
                        // Each word is split low byte first, so the image is little-endian, and
                        // bits above 15 are dropped.
                        fwData[i * 2 + 0] = (byte) ((val & 0x00FF) >> 0); // LSB
                        fwData[i * 2 + 1] = (byte) ((val & 0xFF00) >> 8); // MSB
                    }
                }
                catch (Exception e) {
                    // A failure such as a short image, an unreachable URL or a malformed key line
                    // is only printed. Since it happens before the byte array is built, fwData
                    // stays null.
                    e.printStackTrace();
                }

                return null;
            }

            protected void onPostExecute(Void arg) {
                for(ImageManagerListener l : listeners) {
                    // Listeners receive null when preparation failed.
                    l.onImageDownloaded(fwData);
                }
            }

        }.execute();
    }


    /**
     * Reads the whole response one byte at a time until EOFException marks the end. On any other
     * error, it returns whatever bytes arrived before the error.
     */
    private byte[] downloadFile(String urlString) {
        DataInputStream in = null;
        List<Byte> data = new ArrayList<Byte>();
        try {
            URL url = new URL(urlString);

            in = new DataInputStream(url.openStream());
            while (true) {
                data.add(Byte.valueOf(in.readByte()));
            }
        }
        catch(EOFException eofexc ) {
            //That's allright, just continue to closing the stream
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        byte[] output = new byte[data.size()];
        int i=0;
        for(byte b : data) {
            output[i++] = b;
        }
        return output;
    }

    /*
     * Calculates and returns the CRC used to check the configuration data block
     * of the firmware
     */
    private static int calculateConfigCrc(ArrayList<Integer> fwVector) {
        int hdrBlocks = fwVector.get(1).intValue() >> 8;
        // Word 5 holds the configuration size in bytes, and halving it gives the word count. For
        // example, 0x0040 gives 32 words, which are hashed as 64 little-endian bytes.
        int numCfgWords = fwVector.get(5).intValue() / 2;
        int cfgDataOffset = hdrBlocks * 4 + 3;
        //First copy cfg data into an array
        byte[] cfgData = new byte[numCfgWords * 2];
        for(int i = 0; i < numCfgWords; i++) {
            int val = fwVector.get(cfgDataOffset + i);
            cfgData[i * 2 + 0] = (byte) ((val & 0x00FF) >> 0);
            cfgData[i * 2 + 1] = (byte) ((val & 0xFF00) >> 8);
        }
        return Crc.of(cfgData);
    }

    private static int calculateCrcControlHeaders(ArrayList<Integer> fwVector) {
        //number of control header blocks, from control block word 0 bits 15..8
        int hdrBlocks = fwVector.get(1).intValue() >> 8;
        //copy control headers into an array, arranged little-endian
        int numHeaderWords = hdrBlocks * 4 + 2;
        byte[] hdrData = new byte[numHeaderWords * 2];
        for(int i = 0; i<numHeaderWords; i++) {
            int val = fwVector.get(1 + i);	//control word 0 is skipped
            hdrData[i * 2 + 0] =(byte) ((val & 0x00FF) >> 0);
            hdrData[i * 2 + 1] = (byte) ((val & 0xFF00) >> 8);
        }
        return Crc.of(hdrData);
    }

}
