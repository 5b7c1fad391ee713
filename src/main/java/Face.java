/**
 * Plain record of integer fields, a Vector3D, a float and a flag.
 */
class Face {
    int v1, v2, v3;
    int mtl, f;
    int e1, e2, e3;
    Vector3D n;
    float d;
    boolean visible;
}
