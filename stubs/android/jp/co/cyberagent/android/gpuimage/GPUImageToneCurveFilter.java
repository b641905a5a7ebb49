/*
 * Stand-in for GPUImage's GPUImageToneCurveFilter (OpenGL renderer, not rebuilt here: there is no
 * OpenGL under Robolectric). It reads the control points of a Photoshop .acv curves file: a
 * version, the number of curves (RGB composite, red, green, blue), then for each curve its point
 * count and (output, input) pairs, all big-endian 16-bit values from 0 to 255.
 */
package jp.co.cyberagent.android.gpuimage;

import android.graphics.PointF;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public class GPUImageToneCurveFilter extends GPUImageFilter {

    private PointF[] mRgbCompositeControlPoints;
    private PointF[] mRedControlPoints;
    private PointF[] mGreenControlPoints;
    private PointF[] mBlueControlPoints;

    public GPUImageToneCurveFilter() {
    }

    public void setFromCurveFileInputStream(InputStream input) throws IOException {
        DataInputStream in = new DataInputStream(input);
        try {
            in.readShort();
            int curveCount = in.readShort();
            PointF[][] curves = new PointF[curveCount][];
            for (int i = 0; i < curveCount; i++) {
                curves[i] = new PointF[in.readShort()];
                for (int j = 0; j < curves[i].length; j++) {
                    float y = in.readShort() / 255.0f;
                    float x = in.readShort() / 255.0f;
                    curves[i][j] = new PointF(x, y);
                }
            }
            mRgbCompositeControlPoints = curveCount > 0 ? curves[0] : null;
            mRedControlPoints = curveCount > 1 ? curves[1] : null;
            mGreenControlPoints = curveCount > 2 ? curves[2] : null;
            mBlueControlPoints = curveCount > 3 ? curves[3] : null;
        } finally {
            in.close();
        }
    }
}
