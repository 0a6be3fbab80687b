package com.melvovan.gallatro.glowballs;

import java.io.ByteArrayOutputStream;

public class MyByteArrayOutputStream extends ByteArrayOutputStream
{
    /**
     * Its length is the buffer capacity, so only the first size() bytes hold written data.
     */
    public synchronized byte[] toByteArray() {
        /* Return the buffer, not a copy of it and we don't care if it's the right size */
        return buf;
    }
}
