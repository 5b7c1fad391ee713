import java.awt.Color;
import java.awt.Point;
import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StreamTokenizer;

/**
 * Loads a binary scene of tagged records, keeps node and material tables indexed by position, and
 * computes per-frame transforms, rasterization and mouse picking. Node slot 0 is a placeholder, so
 * index 0 means "none" in every node link.
 */
class Model3D
{
  static ADGview app;
  // Header info
  String name;
  Range rangeF;
  Range rangeX, rangeY;
  int nface;
  int qface; // Face count
  int ncam, qcam;
  int nnod, qnod;
  int nlist, qlist;
  int nmtl, qmtl;
  int nlgt, qlgt;
  Node curcam;
  Node curnode;
  Node pick;
  Node[] nod;
  int lgt[];
  int list[];
  int qframe;
  float nframe;
  int trackdir = 1;

  int nall, qall;
  // Name tables
  String gndName;
  String nodName[];
  String camName[];
  String lgtName[];
  String mtlName[];

  Material mtl[];
  Material curmtl;
  Color ambient = new Color(0x101010);
  Color diffuse = new Color(0x808080);
  Color specular = new Color(0xffffff);

  boolean wasRaster;

  /**
   * Maps load progress onto 0..0.7 of the bar; the ratio is clamped so extra increments stay at
   * 0.7.
   */
  void incProgress()
  {
    if(qall==0) { app.Progress(0.0f); }
    float p = (float)(nall++)/qall; if(p>1.0f){p=1.0f;}
    System.out.println("--- "+p);
    app.Progress(0.7f*p);
  }

  Render g = null;

  // node types: 1 dummy, 2 camera, 3 object, 4 light, 5 target
  void ComputeTree(int n, Matrix3D m)
  {
    Nlevel++;
    while(n!=0)
    {
      Node a = nod[n];
      if(a.type!=Node.CAMERA && (a.state & Node.HIDDEN)<=0)
      {
        // World matrix = parent * local * dynamic, so the order of these three calls matters.
        a.gm.set(m);
        a.gm.mul(a.lm);
        a.gm.mul(a.dm);
        if(a.Nchil!=0)
        {
          ComputeTree(a.Nchil,a.gm);
        }

        if(a.type==Node.OBJECT)
        {
          a.gm.pos(a.gm.mul(a.pivot));
          // Objects are appended after their children, so children come earlier in the draw list.
          // The list holds at most qnod entries.
          list[qlist++]=n;
        }
      }
      n=a.Nneib;
    }
    Nlevel--;
  }

  void reset()
  {
    if(nod==null) return;
    for(int n=0; n<qnod; n++)
    {
      nod[n].rot.set(0,0,0);
      nod[n].mov.set(0,0,0);
      nod[n].dm.pos(nod[n].mov);
    }
  }

  String regbuf = null;

  int readByte() throws IOException { int i = inp.read(); if(i<0) throw new EOFException(); return i;}
  float readFloat() throws IOException { return Float.intBitsToFloat(readInt()); }
  /**
   * Returns the first match, so duplicate names resolve to the lowest index. Returns -1 for a null
   * table or an unknown name.
   */
  int getNum(String str, String[] a)
  {
    if(a==null) return -1;
    
    for(int n=0; n<a.length; n++)
    {
      if(a[n].equals(str)) return n;
    }

    return -1;
  }

  Model3D(Render gg)
  {
    g=gg; 
  }

  boolean setNode(Node v)
  {
    if(v==null) return setCur("");
    curnode=v; 
    setSens();
    return true;
  }

  Node getNode(String name)
  {
    for(int n=0; n<nod.length; n++) { if(nod[n].name.equals(name)) return nod[n]; }
    return null;
  }

  int[] readHide(int[] hide, int qframe) throws IOException
  {
    int n, q;
    if(qframe==0) throw new IndexOutOfBoundsException();
    if(hide==null) hide=new int[qframe];

    q=readShort();
    // Frames without an entry stay -1. Entries at or beyond qframe are dropped, and a negative
    // frame throws, which fails the load.
    for(n=0; n<qframe; n++) { hide[n]=-1; }
    for(n=0; n<q; n++)
    {
      short f = readShort();
      int h = readByte();
      if(f<qframe) hide[f]=h;
    }
    return hide;
  }

  String path[] = new String[10];
  String tag1 = "";
  String tag2 = "";
  String tag = "";
  int last = 0, nPath=0;

  /**
   * Splits a dotted tag into path[], relative to the current depth nPath. Each leading dot goes
   * one level up. Only header records (space false) move nPath. Example: header "NODE" gives
   * path[0]="NODE", nPath=1; then data "Box.POS" gives path[1]="Box", path[2]="POS", last=2, and
   * nPath stays 1.
   */
  void splitPath(String tag, boolean space)
  {
    int ns, ne, len;

    if(app.debug>1) { app.trace("tag="+tag); }
    ns=0;
    len = tag.length();
    last = nPath;
    for(int n=last; n<10; n++)
    {
      ne = tag.indexOf(".",ns);
      if(ns==ne)
      {
        // leading dot: one level up
        if(nPath>0) last = --nPath;
        n = last-1;
        ns = ne+1;
        if(ns==len) return;
        continue;
      }

      if(ne<0)
      {
        path[n] = tag.substring(ns);
        last = n;
        if(!space) { nPath = last+1; }
        return;
      }
      else
      {
        path[n] = tag.substring(ns, ne);
      }
      ns = ne+1;
    }
  }

  void sort() {}
  short readShort() throws IOException
  {
    int a=inp.read(), b=inp.read();
    if((a|b)<0) throw new EOFException();
    // Little-endian and signed: bytes 0x34,0x12 give 0x1234, and 0xFF,0xFF give -1.
    return (short)(a + (b<<8));
  }

  boolean setCur(String name)
  {
    if(name==null)
    {
      for(int n=0; n<qnod; n++)
      {
        if(nod[n].type==Node.DUMMY) { curnode=nod[n]; return true; }
      }

      return false;
    }
    else if(name=="")
    {
      if(!setCur("World"))
      if(!setCur("ALL"))
      if(!setCur(null))
      {
        return false;
      }
      return true;
    }

    for(int n=0; n<qnod; n++)
    {
      if(nod[n].name.equals(name)) { curnode=nod[n]; return true; }
    }
    return false;
  }

  void raster()
  {
    if(app.mtlText!=null) { reinit(); app.mtlText=null; }
    Compute();
    for(nlist=0; nlist<qlist; nlist++)
    {
      Node a=nod[list[nlist]];

      if(a.type==Node.OBJECT)
      {
        a.raster();
      }
    }
    // 2^30 divided by the farthest depth. Example: zmax 1024 gives 2^20. When zmax is not
    // positive, 2^30 is used.
    g.Zscale = g.zmax>0 ? (1024.0f*1024*1024)/g.zmax : (1024.0f*1024*1024);
  }

  int Nlevel;

  boolean  loadADG(String name) throws Exception
  {
    int n, m, q, nlg=0;
    InputStream filestream = null;


    filestream = Model3D.app.openFile(name);
    if(filestream != null) { inp = new BufferedInputStream(filestream, 4096); if(inp == null) return false; }
    // Every load starts from empty tables. With a null stream nothing is parsed, qcam stays 0, and
    // init makes the load return false.
    regbuf = ""; qlgt=0; qmtl=0; qcam=0; qnod=0; qall=0; nall=0;
    mtl = null; nod = null; curnode = null; curcam = null;
    // Cleared on every load; set again only by an object node named "panorama".
    Render.mode &= ~Render.PANO;
    nPath = 0;

    boolean skip;
    if(filestream != null)
    {
    try
    {
      // Each record is a tag string, a 4-byte length q, and q payload bytes. The loop ends only
      // through an exception; EOFException is the normal end of file.
      while(true)
      {
        tag = readString();
        q=readInt();
        splitPath(tag,(q>0));
// tag1.tag2 tag
        if(q==0) continue;

        tag1 = (last<0) ? "" : path[0];
        tag2 = (last<1) ? "" : path[1];
        tag = (last<0) ? "" : path[last];
        skip = true;
// INFO
        if(tag1.equals("INFO"))
        {
          if(tag.equals("REGISTRY"))
          {
            app.regId = readString();
            app.regOwner = readString(); regbuf += app.regOwner;
            app.regProduct = readString(); regbuf += app.regProduct;
            String regA = readString(); regbuf += regA;
            String regD = readString(); regbuf += regD;
            app.regApp = regA.equals("REGAPP");
            app.regDat = regD.equals("REGDAT");
            if(!app.regDat && regD.length()!=0)
            {
              // A non-numeric value throws here, and the generic catch then fails the whole load.
              long  fd = Long.valueOf(regD).longValue();
              long  tm = System.currentTimeMillis()/1000;

              if(Math.abs(tm-fd)<30)
              {
                app.regApp = app.regDat = true;
              }
            }

          }
          else if(tag.equals("MATERIAL"))
          {
            qmtl = readShort();
            qall += qmtl;
            // One extra slot is reserved for the default material that init places at index qmtl.
            mtl = new Material[qmtl+1];
            mtlName = new String[qmtl+1];
            for(n=0; n<qmtl; n++)
            {
              mtlName[n] = readString();
              mtl[n] = new Material(mtlName[n],this);
            }
            mtlName[qmtl]="";
          }
          else if(tag.equals("LIGHT"))
          {
            qlgt = readShort();
            lgt = new int[qlgt];
            lgtName = new String[qlgt];
            for(n=0; n<qlgt; n++)
            {
              lgtName[n] = readString();
            }
          }
          else if(tag.equals("NODE"))
          {
            // One more than the stored count, because slot 0 is the placeholder node.
            qnod = readShort()+1;
            nod = new Node[qnod];
            nodName = new String[qnod];
            nodName[0] = "null";
            nod[0] = new Node(nodName[0],this);
            for(n=1; n<qnod; n++)
            {
              nodName[n] = readString();
              nod[n] = new Node(nodName[n],this);
            }
          }
          else if(tag.equals("CAMERA"))
          {
            qcam = readShort();
            camName = new String[qcam];
            for(n=0; n<qcam; n++)
            {
              camName[n] = readString();
            }
          }
          else if(tag.equals("TRACK"))
          {
            qframe = readShort();
          }
          else if(tag.equals("OBJECT"))
          {
            inp.readNBytes(q);
          }
          else
          {
            skip=false;
          }
        }
// MODE
        else if(tag1.equals("MODE"))
        {
          if(tag.equals("FILT"))  { g.setMode(Render.FILT,  readByte()); }
          else if(tag.equals("RECT"))  { g.setMode(Render.RECT,  readByte()); }
          else if(tag.equals("GRND"))  { g.setMode(Render.GRND,  readByte()); }
          else if(tag.equals("ZBUF"))  { g.setMode(Render.ZBUF,  readByte()); }
          else if(tag.equals("MAGN"))  { g.setMode(Render.MAGN,  readByte()); }
          else if(tag.equals("CORR"))  { g.setMode(Render.CORR,  readByte()); }
          else
          {
            skip=false;
          }
        }
// CURRENT
        else if(tag1.equals("CURRENT"))
        {
          if(tag.equals("CAMERA"))  { ncam = getNum(readString(),nodName); }
          else if(tag.equals("NODE"))  { nnod = getNum(readString(),nodName); }
          else if(tag.equals("FRAME")) { nframe = readShort(); }
          else
          {
            skip=false;
          }
        }
// ENVIRONMENT
        else if(tag1.equals("ENVIRONMENT"))
        {
          if(tag.equals("MAP"))  { gndName = readString(); }
          else if(tag.equals("AMBIENT"))  { ambient = new Color(readInt()); }
          else
          {
            skip=false;
          }
        }
// MATERIAL
        else if(tag1.equals("MATERIAL"))
        {
          // The material's own name record must come earlier, or the load fails.
          if((n=getNum(tag2,mtlName))<0) throw new IndexOutOfBoundsException();
          curmtl = mtl[n];
          if(tag.equals("AMBIENT"))  { curmtl.ambient = new Color(readInt()); }
          else if(tag.equals("DIFFUSE"))  { curmtl.diffuse = new Color(readInt()); }
          else if(tag.equals("SPECULAR"))  { curmtl.specular = new Color(readInt()); }
          else if(tag.equals("REFLECT"))  { curmtl.reflect = readByte(); }
          else if(tag.equals("SELF"))  { curmtl.self = readByte(); }
          else if(tag.equals("TRANSP"))  { curmtl.transp = readByte(); }
          else if(tag.equals("ALPHA"))  { curmtl.alpha = true; readByte(); }
          else if(tag.equals("MAPNAME"))  { curmtl.path = readString(); }
          else
          {
            skip=false;
          }
        }
// NODE
        else if(tag1.equals("NODE"))
        {
          // Node names may contain dots, so the name is rebuilt from path[1] up to the leaf tag,
          // leaving out the LOCK component. Example: "NODE.Car.Wheel.POS" gives "Car.Wheel", and
          // "NODE.Car.LOCK.POS" gives "Car".
          boolean isLock = path[last-1].equals("LOCK");
          String nname = tag2;
          for(n=2; n<last-((isLock)?1:0); n++) nname += "." + path[n];
          if((n=getNum(nname,nodName))<0) throw new IndexOutOfBoundsException();
          Node node = nod[n];

          // lock bits: position 0x10000-0x40000, rotation 0x80000-0x200000, scale 0x400000-0x1000000
          if(isLock)
          {
            if(path[last-1].equals("LOCK"))
            {
              if(tag.equals("POS"))
              {
                int keys = readByte();
                if((keys&1)!=0) { node.flags |= Node.LOCK_POSX; }
                if((keys&2)!=0) { node.flags |= Node.LOCK_POSY; }
                if((keys&4)!=0) { node.flags |= Node.LOCK_POSZ; }
              }
              else if(tag.equals("ROT"))
              {
                int keys = readByte();
                if((keys&1)!=0) { node.flags |= Node.LOCK_ROTX; }
                if((keys&2)!=0) { node.flags |= Node.LOCK_ROTY; }
                if((keys&4)!=0) { node.flags |= Node.LOCK_ROTZ; }
              }
              else if(tag.equals("SCL"))
              {
                int keys = readByte();
                if((keys&1)!=0) { node.flags |= Node.LOCK_SCLX; }
                if((keys&2)!=0) { node.flags |= Node.LOCK_SCLY; }
                if((keys&4)!=0) { node.flags |= Node.LOCK_SCLZ; }
              }
              else
              {
                skip=false;
              }
            }
            else
            {
              skip=false;
            }
          }
          else if(tag.equals("TYPE"))
          {
            String type = readString();
            if(type.equals("DUMMY")) { node.type = Node.DUMMY; }
            else if(type.equals("CAMERA")) { node.type = Node.CAMERA; }
            else if(type.equals("OBJECT")) { node.type = Node.OBJECT; }
            else if(type.equals("LIGHT")) { node.type = Node.LIGHT; }
            else if(type.equals("TARGET")) { node.type = Node.TARGET; }
            if(node.type==Node.OBJECT && nname.equals("panorama")) Render.mode |= Render.PANO;
            if(node.type==Node.CAMERA) { curcam = node; }
            // lgt keeps light node indices in the order their TYPE records appear. More lights
            // than the INFO count fails the load.
            if(node.type==Node.LIGHT && lgt!=null) { if(nlg>=qlgt) throw new IndexOutOfBoundsException(); lgt[nlg++]=n; }
          }
          else if(tag.equals("TARGET"))  { node.Ntar = getNum(readString(),nodName); if(node.Ntar<0) node.Ntar = 0; }
          else if(tag.equals("PARENT"))
          { 
            // Unknown or empty link names become 0, which ends the parent or sibling walk.
            node.Nprnt = getNum(readString(),nodName); if(node.Nprnt<0) node.Nprnt=0;
            node.Nneib = getNum(readString(),nodName); if(node.Nneib<0) node.Nneib=0;
            node.Nchil = getNum(readString(),nodName); if(node.Nchil<0) node.Nchil=0;
          }
          else if(tag.equals("LMAT"))
          {
            node.lm.m00 = readFloat(); node.lm.m01 = readFloat(); node.lm.m02 = readFloat(); node.lm.m03 = readFloat();
            node.lm.m10 = readFloat(); node.lm.m11 = readFloat(); node.lm.m12 = readFloat(); node.lm.m13 = readFloat();
            node.lm.m20 = readFloat(); node.lm.m21 = readFloat(); node.lm.m22 = readFloat(); node.lm.m23 = readFloat();
          }
          else if(tag.equals("POS"))
          {
            node.mov.x = readFloat(); node.mov.y = readFloat(); node.mov.z = readFloat();
            node.rot.x = readFloat(); node.rot.y = readFloat(); node.rot.z = readFloat();
            node.scl.x = readFloat(); node.scl.y = readFloat(); node.scl.z = readFloat();
          }
          else if(tag.equals("TROT")) { node.trot = readTrack(node.trot, qframe); }
          else if(tag.equals("TMOV")) { node.tmov = readTrack(node.tmov, qframe); }
          else if(tag.equals("TSCL")) { node.tscl = readTrack(node.tscl, qframe); }
          else if(tag.equals("THIDE")) { node.hide = readHide(node.hide,qframe); }

          else if(tag.equals("HIDE")) { node.hidden = true; node.state |= Node.HIDDEN; readString(); }
          else if(tag.equals("PIVOT"))
          {
            node.pivot.x = readFloat();
            node.pivot.y = readFloat();
            node.pivot.z = readFloat();
          }

          else if(tag.equals("VERT"))
          {
            node.qvert = readInt(); node.vert = new Vector3D[node.qvert];
            // New vertices discard older UVs, so a UV record must come after its vertex record.
            node.uu = null; node.vv = null;
            for(m=0; m<node.qvert; m++) { node.vert[m] = new Vector3D(readFloat(),readFloat(),readFloat()); }
          }
          else if(tag.equals("SVERT"))
          {
            node.qvert = readInt(); node.vert = new Vector3D[node.qvert];
            node.uu = null;  node.vv = null;
            float f = readFloat();
            // Quantized coordinates: each short is multiplied by the scale f. Example: f=0.01 and
            // 250 give 2.5.
            for(m=0; m<node.qvert; m++) { node.vert[m] = new Vector3D(f*readShort(),f*readShort(),f*readShort()); }
          }
          else if(tag.equals("FACE"))
          {
            node.qface = readInt(); node.face = new Face[node.qface];
            for(m=0; m<node.qface; m++)
            {
              node.face[m] = new Face();
              node.face[m].mtl  = readByte();
              node.face[m].f    = readByte();
              node.face[m].v1   = readShort();
              node.face[m].v2   = readShort();
              node.face[m].v3   = readShort();
            }
          }
          else if(tag.equals("FLINK"))
          {
            node.qface = readInt(); node.face = new Face[node.qface];
            // All faces share one material and flag value 7. Indices are bytes when the face count
            // is below 256 and shorts otherwise. The choice depends on the face count, not the
            // vertex count.
            int mtl = readByte();
            for(m=0; m<node.qface; m++)
            {
              node.face[m] = new Face();
              node.face[m].mtl = mtl;
              node.face[m].f = 7;
              if(node.qface<256)
              {
                node.face[m].v1 = readByte();
                node.face[m].v2 = readByte();
                node.face[m].v3 = readByte();
              }
              else
              {
                node.face[m].v1 = readShort();
                node.face[m].v2 = readShort();
                node.face[m].v3 = readShort();
              }
            }
          }
          else if(tag.equals("UV"))
          {
            q = readInt(); node.uu = new float[q]; node.vv = new float[q];
            for(m=0; m<q; m++)
            {
              node.uu[m] = readFloat();
              node.vv[m] = readFloat();
            }
          }

          else if(tag.equals("SUV"))
          {
            q = readInt(); node.uu = new float[q]; node.vv = new float[q];
            float f = readFloat();
            for(m=0; m<q; m++)
            {
              node.uu[m] = f*readShort();
              node.vv[m] = f*readShort();
            }
          }

          else if(tag.equals("NORMAL"))
          {
            q = readInt(); node.smooth = new byte[q];
            for(m=0; m<q; m++)
            {
              node.smooth[m] = (byte)readByte();
            }
          }
          else if(tag.equals("SMOOTH"))  { node.smoothed = readByte(); }
          else if(tag.equals("RANGE"))
          {
            node.range_in = readFloat(); node.range_out = readFloat();
          }
          else if(tag.equals("MULT")) { node.mult = readFloat(); }
          else if(tag.equals("FOV")) { node.fov = readFloat(); }
          else
          {
            skip=false;
          }
        }
// <UNKNOWN>
        else
        {
          skip=false;
        }

        if(!skip)
        {
          System.out.println("unknown tag "+tag);
          // Unhandled records are skipped by their length, so newer tags do not desync the stream.
          if(inp.readNBytes(q).length<q) throw new Exception("Wrong data file");
        }
      }

    }
    catch(EOFException e)
    {
    }
    catch(Exception e)
    {
      System.err.println(e.getMessage());
      inp.close();
      return false;
    }
    }

    if(inp!=null) inp.close();
    if(filestream!=null) filestream.close();
    if(!init()) { return false; }
    return true;
  }

  Track readTrack(Track t, int q) throws IOException
  {
    Vector3D v;
    int n, nk;

    // The TRACK record (qframe) must come before any track; otherwise this throws and the load
    // fails.
    if(q==0) throw new IndexOutOfBoundsException();

    nk=readShort();
    // An empty track returns null and drops any track read earlier.
    if(nk==0) return null;
    if(t==null) { t=new Track(q); }
    for(n=0; n<nk; n++)
    {
      short f = readShort();
      v = new Vector3D(readFloat(),readFloat(),readFloat());
      t.put(f, v);
    }
    return t;
  }

  void ComputeCamera(int n, Matrix3D m)
  {
    Matrix3D rm = new Matrix3D();
    Vector3D v;
    int i, nt = nod[n].Ntar;

    // Builds the world matrix by premultiplying lm*dm of each ancestor, walking up to the root.
    m.set(1);
    for(i=n; i!=0; i=nod[i].Nprnt)
    {
      rm.set(nod[i].lm);
      rm.mul(nod[i].dm);
      rm.mul(m);
      m.set(rm);
    }

    if(nt==0) { return; }
    // When the camera and its target share a nonzero parent, the plain hierarchy matrix is kept
    // and no aiming is done.
    if(nod[n].Nprnt!=0 && nod[n].Nprnt==nod[nt].Nprnt) { return; }

    v = new Vector3D(m.pos());
    m.set(1);
    for(i=nt; i!=0; i=nod[i].Nprnt)
    {
      rm.set(nod[i].lm);
      rm.mul(nod[i].dm);
      rm.mul(m);
      m.set(rm);
    }
    // aim from the camera position at the target
    m.tar(new Vector3D(m.pos()).sub(v));
    m.pos(v);
    m.mul(nod[n].dm);
  }

  void Compute()
  {
    int n, m;

    qlist = 0;
    nlist = 0;
    wasRaster = true;
    if(nod==null) return;
    if(qnod==0) return;
    if(qcam==0) return;

    for(n=0; n<qnod; n++)
    {
      Node a = nod[n];

      // Locked position and rotation axes reset to 0, and locked scale axes reset to 1, before the
      // dynamic matrix is rebuilt.
      if( (m = a.flags & Node.LOCK) !=0)
      {
        if( (m&Node.LOCK_POSX)!=0) { a.mov.x = 0; }
        if( (m&Node.LOCK_POSY)!=0) { a.mov.y = 0; }
        if( (m&Node.LOCK_POSZ)!=0) { a.mov.z = 0; }
        if( (m&Node.LOCK_ROTX)!=0) { a.rot.x = 0; }
        if( (m&Node.LOCK_ROTY)!=0) { a.rot.y = 0; }
        if( (m&Node.LOCK_ROTZ)!=0) { a.rot.z = 0; }
        if( (m&Node.LOCK_SCLX)!=0) { a.scl.x = 1; }
        if( (m&Node.LOCK_SCLY)!=0) { a.scl.y = 1; }
        if( (m&Node.LOCK_SCLZ)!=0) { a.scl.z = 1; }
      }
      a.dm.rot(a.rot);
      a.dm.pos(a.mov);
      a.dm.scale(a.scl);
      a.setFrame(nframe);
      a.setHide(nframe);
    }

    Vector3D size = new Vector3D(1, 1, (float)g.scrH/g.scrW);
    // tan(pi/4)/tan(fov/2). Example: fov 90 gives 1, and fov 60 gives about 1.73.
    size.y = (float)(Math.tan(0.7853982f)/Math.tan(curcam.fov*Matrix3D.radian/2));

    ComputeCamera(curcam.Nnode, curcam.gm);
    curcam.gm.scale(size);
    // The inverted camera matrix is the view transform; node 1 is the root of the tree.
    curcam.gm.inv();
    Nlevel=0;
    ComputeTree(1,curcam.gm);
  }

  void render()
  {
    if(!wasRaster) raster();
    wasRaster = false;

    // the screen value under the mouse cursor changes when an object is drawn there
    Point p = app.getMousePos();
    Node pm = null;
    int ptr, prev = -1, x, y, pos;

    x = (p.x-g.wind.x);
    if(x<0) x=0;
    if(x>g.wind.width) x=g.wind.width;
    y = (p.y-g.wind.y);
    if(y<0) y=0;
    if(y>g.wind.height) y=g.wind.height;
    pos = y * g.pitch + x + g.off;
    // DUBL mode doubles the pixel offset.
    if((Render.mode&Render.DUBL)>0) pos *= 2;
    if(pos<0) pos=0;
    if(pos>=g.scr.length) pos=g.scr.length-1;
    if((Render.mode&Render.GRND)==0) g.scr[pos] = prev; else prev = g.scr[pos];

    for(nlist=0; nlist<qlist; nlist++)
    {
      Node a=nod[list[nlist]];
      if(a.type==Node.OBJECT)
      {
        a.render();
        if((ptr = g.scr[pos]) != prev) { pm=a; prev=ptr; }
      }
    }               

    g.pixClose(g.rect);
    pick = pm;
    if((Render.mode&Render.PICKE)!=0&&pick!=null)
    {
      if(pick.link!=null||(!app.pressed)&&(Render.mode&Render.PICKO)>0) pick.contour();
    }
  }

  void setMark(Node v)
  {
  }

  void setSens()
  {
    app.Sens = 1.0f;
    if(curcam==null) return;
    // If the selected node is the camera or one of its ancestors, the camera sensitivity is used.
    for(int n=curcam.Nnode; n!=0; n=nod[n].Nprnt)
    {
      if(n==curnode.Nnode) { app.Sens = app.CSens; return; }
    }
  }

  void reinit()
  {
    // Runs to qmtl inclusive so that the default material slot is included.
    for(int n=0; n<=qmtl; n++) { if(mtl[n]!=null && mtl[n].name.equals("CUPPIC")) mtl[n].init(); }
  }

  boolean init()
  {
    app.showInfo("Initialization ...");
    Node a;
    int n, k;

    if(qcam==0) return false;

    if(qnod==0) return false;
    for(n=0; n<qnod; n++) { nod[n].Nnode=n; }

    if(regbuf.length()!=0)
    {
      for(n=0; n<qmtl; n++) regbuf += mtlName[n];
      for(n=0; n<qlgt; n++) regbuf += lgtName[n];
      for(n=1; n<qnod; n++) regbuf += nodName[n];
      regbuf = app.password(regbuf);
      if(regbuf.compareTo(app.regId)!=0)
      {
        app.regApp = app.regDat = false;
      }
    }
    else
    {
      app.regApp = app.regDat = false;
    }

    if(ncam!=0) curcam=nod[ncam];
    if(nnod!=0) curnode=nod[nnod];

    qface = 0;
    nface = 0;

// camera
    if(curcam==null)
    {
      for(n=0; n<qnod; n++) { if(nod[n].type==Node.CAMERA) { curcam = nod[n]; break; } }
    }
    if(curcam==null) return false;
    // Falls back to node 1 when no World, ALL or dummy node exists.
    if(curnode==null) { if(!setNode(null)) setNode(nod[1]); }
    setSens();

    app.trace("Camera :  "+curcam.name);
    app.trace("Select :  "+curnode.name);

    list = new int[qnod];

// default material
    if(qmtl==0||mtl==null) { mtl = new Material[1]; qmtl = 0; }
    mtl[qmtl] = new Material("Default",this);

    k=0;
    for(n=0; n<=qmtl; n++)
    {
      if(mtl[n]==null) continue;
      if(mtl[n].path!=null&&mtl[n].path.length()>0) { k++; } else mtl[n].path = null;
    }

    // progress weights: one unit per texture map, 0.05 per node
    float w = 1;
    float wn = 0.05f;
    float p = (app.links!=null)?app.pMax:0;
    // Each texture counts 1 and each node 0.05 of the remaining range. Example: p=0, 2 maps and 20
    // nodes give dp=1/3.
    float dp = w*(1-p)/(w*k+wn*qnod);

    for(n=0; n<=qmtl; n++)
    {
      if(mtl[n]==null) continue;
      if(mtl[n].path!=null)
      {
        app.setProgress(p, p+dp);
        p = p+dp;
        mtl[n].map = app.getPixels(app.dataPath+mtl[n].path, mtl[n].d);
      }
      mtl[n].init();
    }

    System.gc();
    app.setProgress(p, 1);
    for(n=0; n<qnod; n++)
    {
      app.Progress((float)(n+1)/qnod);
      a = nod[n];
      a.init();
      qface += a.qface;
    }
    app.setProgress(0,0);

    return true;
  }


  int readInt() throws IOException
  {
    int a=inp.read(), b=inp.read(), c=inp.read(), d=inp.read();
    if(a<0||b<0||c<0||d<0) throw new EOFException();
    // Little-endian: bytes 01 00 00 00 give 1.
    return (d<<24)  + (c<<16) + (b<<8) + a;
  }

  String readString() throws IOException
  {
    // Length-prefixed with one byte, so at most 255 bytes. A truncated string throws IOException,
    // not EOFException, so it fails the load instead of ending it normally.
    int n, c, q = readByte();
    byte a[] = new byte[q];
    for(n=0; n<q; n++)
    {
      if( (c=inp.read()) < 0 ) throw new IOException();
      a[n] = (byte)c;
    }
    // High byte 0 maps each byte to the char with the same code, 0..255.
    return new String(a, 0);
  }

  StreamTokenizer st;
  BufferedInputStream inp;
  /**
   * Returns the nearest dummy among the node and its ancestors, or the node itself when there is
   * none.
   */
  Node getDummy(Node a) { for(int n=a.Nnode; n!=0; n=nod[n].Nprnt) { if(nod[n].type==Node.DUMMY) return nod[n]; } return a; }
}
