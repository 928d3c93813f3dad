package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

/**
 * A tile map read in stages from a ".m" resource: the header, then the objects, then cell info and
 * tilesets, then the renderer. Tiles are 16 by 16 pixels.
 */
public class TileMap
{
    public static String mapDir;
    public static String mapPath;
    private short offsetX;
    private short offsetY;
    public short pixelWidth;
    public short pixelHeight;
    public static boolean warned = false;
    protected int cols;
    protected int rows;
    public int viewX;
    public int viewY;
    protected int viewW;
    protected int viewH;
    protected TileSet tileSets[];
    protected TileLayer layers[];//用于存放地图的图层，目前为2层
    protected TileInfo cellInfos[];
    CommandHandler listener;
    public static MapRenderer renderer;
    boolean ready;
    InputStream stream;
    String tileSetNames[];
    public byte frame;

    public TileMap()
    {
        stream = null;
        tileSetNames = null;
        frame = 0;
    }

    public void setListener(CommandHandler commandlistener)
    {
        listener = commandlistener;
    }

    public TileInfo[] getCellInfos()
    {
        return cellInfos;
    }

    public int getLayerCount()
    {
        return layers.length;
    }

    public static void initRenderer(TileMap tilemap)
    {
        renderer = new MapRenderer(tilemap);
        renderer.setActive(warned);
        renderer.setRegion(0, 0, Math.min(GameScreen.screenWidth, tilemap.pixelWidth), Math.min(GameScreen.screenHeight, tilemap.pixelHeight));
        renderer.setViewSize(GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public static void flushRenderer(TileMap tilemap)
    {
        renderer.setRegion(0, 0, Math.min(GameScreen.screenWidth, tilemap.pixelWidth), Math.min(GameScreen.screenHeight, tilemap.pixelHeight));
        renderer.flush();
    }

    public boolean openMap(String s)
    {
        mapPath = s;
        // 47 is '/'; a path without a directory or with only a leading slash gets an empty mapDir.
        int i = s.lastIndexOf(47);
        mapDir = null;
        if(i < 1)
            mapDir = "";
        else
            mapDir = s.substring(0, i);
        // ".ini" paths are mapped to the matching ".m" data file.
        if(s.endsWith(".ini"))
        {
            String s1 = s.substring(0, s.length() - 4);
            s = s1 + ".m";
        }
        stream = getClass().getResourceAsStream(s);
        ready = stream != null;//当地图文件出错时为false，地图文件无错误时为true
        if(!ready)
            System.out.println("\u5730\u56FE\u6587\u4EF6\u8BFB\u53D6\u9519\u8BEF  " + s);
        return ready;
    }

    /**
     * Called with increasing steps 0 to 3; each consumes the stream in order, so skipping or
     * reordering steps desynchronises the reads. Step 3 or any unknown step clears ready, so later
     * calls return false.
     */
    public boolean readStep(int i)
    {
        if(!ready)
        {   
            return false;
        }
        
        switch(i)
        {
        case 0: // '\0'
        	try
            {
                cols = GameUtil.readShort(stream, 1);
                rows = GameUtil.readShort(stream, 1);
                System.out.println(("columns = "+cols+"   rows = "+rows));
            }
            catch(IOException ioexception)
            {
                ioexception.printStackTrace();
            }
            int l = 0;
            try
            {
                l = GameUtil.readShort(stream, 1);
                System.out.println("tilesConut = "+l);//动画数量
            }
            catch(IOException ioexception1)
            {
                ioexception1.printStackTrace();
            }
            tileSetNames = new String[l];//动画文件名
            for(int i1 = 0; i1 < l; i1++)
                tileSetNames[i1] = GameUtil.readString(stream, 0);

            try
            {
                System.out.println(stream.available());
            }
            catch(IOException ioexception2)
            {
                ioexception2.printStackTrace();
            }
            // Always two layers; a layer whose flag byte is not 1 stays null and is skipped when
            // drawing.
            layers = new TileLayer[2];//第0层和第1层
            int j1 = 2;
            for(int i2 = 0; i2 < j1; i2++)
                try
                {
                    if(GameUtil.readByte(stream) == 1)
                        layers[i2] = TileLayer.read(stream);
                }
                catch(IOException ioexception3)
                {
                    ioexception3.printStackTrace();
                }

            break;

        case 1: // '\001'
            try
            {
                int j = GameUtil.readShort(stream, 1);
                for(int k1 = 0; k1 < j; k1++)
                {
                    int l2 = GameUtil.readByte(stream);
                    int k2 = GameUtil.readByte(stream);
                    int i3 = GameUtil.readShort(stream, 1);
                    int j3 = GameUtil.readShort(stream, 1);
                    String s = GameUtil.readString(stream, 0);
                    int k3 = GameUtil.readInt(stream, 1);
                    // The listener can abort loading by returning false; the stream is then
                    // closed and later steps return false.
                    if(!listener.onObject(l2, k2, i3, j3, s, k3))
                    {
                        stream.close();
                        ready = false;
                        return false;
                    }
                }

            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }
            break;

        case 2: // '\002'
            
            cellInfos = TileInfo.readCellInfos(stream);
            // Tileset numbers in layers are 1-based, so the tileset stored here at index n is
            // referenced as n+1 and 0 means empty.
            tileSets = new TileSet[tileSetNames.length];//tilesets 与 tilesetNames大小相同
            for(int l1 = 0; l1 < tileSetNames.length; l1++)
            {
                System.out.println("tileSetName = /map" + tileSetNames[l1]);
                tileSets[l1] = TileSet.load("/map" + tileSetNames[l1]);
            }

            try
            {
                stream.close();
                stream = null;
            }
            catch(IOException ioexception4)
            {
                ioexception4.printStackTrace();
            }
            break;

        case 3: // '\003'
            // Short pixel size overflows above 2047 tiles along either axis.
            pixelWidth = (short)(cols * 16);
            pixelHeight = (short)(rows * 16);
            if(renderer == null)
                initRenderer(this);
            flushRenderer(this);
            ready = false;
            break;

        default:
            ready = false;
            break;
        }
        return true;
    }

    public void paint(Graphics g)
    {
        // Visible tile range, clamped to the map; the end column and row are inclusive.
        int l = viewX / 16;
        int i1 = viewY / 16;
        int j1 = (viewX + viewW) / 16;
        int k1 = (viewY + viewH) / 16;
        l = Math.min(cols - 1, Math.max(0, l));
        j1 = Math.min(cols - 1, Math.max(0, j1));
        i1 = Math.min(rows - 1, Math.max(0, i1));
        k1 = Math.min(rows - 1, Math.max(0, k1));
        int l1 = offsetX + l * 16 - viewX;
        int i2 = offsetY + i1 * 16 - viewY;
        g.clipRect(offsetX, offsetY, viewW, viewH);
       
            if(renderer != null)
            {
               
                renderer.setActive(false);
                renderer.setViewPosition(getViewX(), getViewY());
                renderer.refresh();
                // Frames 0 and 2 of every three draw the renderer's background and frames 0 and 1
                // draw the tiles, so the two alternate while sharing frame 0.
                if(frame % 3 == 0 || frame % 3 == 2)
                    renderer.draw(g);
            }
            paintLayers(g, l1, i2, l, i1, j1, k1);
      
    }

    public void paintLayers(Graphics g, int i, int j, int k, int l, int i1, int j1)
    {
        int l1 = 0;
        TileSet tileset = null;
        int i2 = 0;
        int j2 = 0;
        int jPos = 0;
        if(layers == null)
            return;
        // Layer 0 is drawn by the renderer, so only layer 1 onward is painted here.
        int k2 = 1;//从第1层开始绘制
        for(int l2 = k2; l2 < layers.length; l2++)
        {
            TileLayer tilelayer = getLayer(l2);
            if(tilelayer == null)
                continue;
            int j3 = tilelayer.getCellWidth();
            int k3 = tilelayer.getCellHeight();
            int l3 = i;
            jPos = j;
            for(int i3 = l; i3 <= j1; i3++)
            {
                for(int j4 = k; j4 <= i1; j4++)
                {
                    l1 = tilelayer.getCell(j4, i3);
                    int k4 = tilelayer.getTileSetNumber(l1);
                    if(k4 == 0)
                    {
                        l3 += j3;
                    } else
                    {
                        TileSet tileset1 = getTileSet(k4 - 1);
                        if(tileset1 == null)
                        {
                            l3 += j3;
                        } else
                        {
                            i2 = tilelayer.getTileNumber(l1) - 1;
                            j2 = tilelayer.getTransform(l1);
                            Tile tile = tileset1.getTile(i2);
                            if(tile != null)
                            {
                                tile.animate();
                                if(frame % 3 == 0 || frame % 3 == 1){
                                    tileset1.draw(null, l3, jPos, i2, j2);
                                }
                            }
                            l3 += j3;
                        }
                    }
                }

                l3 = i;
                jPos += k3;
            }

        }

    }

    public int getColumns()
    {
        return cols;
    }

    public int getRows()
    {
        return rows;
    }

    public TileLayer getLayer(int i)
    {
        // The check allows i == layers.length, which then throws ArrayIndexOutOfBoundsException
        // instead.
        if(i < 0 || i > layers.length)
            throw new IndexOutOfBoundsException();
        else
            return layers[i];
    }

    public TileSet getTileSet(int i)
    {
        if(tileSets == null || i > tileSets.length - 1)
            return null;
        else
            return tileSets[i];
    }

    public Tile getTile(int i, int j, int k)
    {
        if(i < 0 || i > layers.length)
            throw new IndexOutOfBoundsException();
        TileLayer tilelayer = layers[i];
        if(tilelayer == null)
            return null;
        int l = tilelayer.getTileSetIndex(j, k);
        if(l >= 0)
        {
            TileSet tileset = getTileSet(l);
            if(tileset == null)
                return null;
            int i1 = tilelayer.getTileIndex(j, k);
            if(i1 >= 0)
                return tileset.getTile(i1);
        }
        return null;
    }

    public void setViewPosition(int i, int j)
    {
        // Clamps the view into the map; when the map is smaller than the view the position pins to
        // 0.
        if(i < 0)
            viewX = 0;
        else
        if(i + viewW > pixelWidth)
        {
            viewX = pixelWidth - viewW;
            if(viewX < 0)
                viewX = 0;
        } else
        {
            viewX = i;
        }
        if(j < 0)
            viewY = 0;
        else
        if(j + viewH > pixelHeight)
        {
            viewY = pixelHeight - viewH;
            if(viewY < 0)
                viewY = 0;
        } else
        {
            viewY = j;
        }
    }

    public void setViewSize(int i, int j)
    {
        if(i < 0)
            viewW = 0;
        else
        if(i > pixelWidth)
            viewW = i;
        else
            viewW = i;
        if(j < 0)
            viewH = 0;
        else
        if(j > pixelHeight)
            viewH = j;
        else
            viewH = j;
    }

    public void scrollBy(int i, int j)
    {
        setViewPosition(viewX + i, viewY + j);
    }

    public int getViewX()
    {
        return viewX;
    }

    public int getViewY()
    {
        return viewY;
    }

    public void advanceTiles(int i)
    {
        if(tileSets == null)
            return;
        int j = tileSets.length;
        for(int k = 0; k < j; k++)
            if(tileSets[k] != null)
            {
                // The frame offset accumulates, and the new value is passed to the resource
                // manager for every tileset.
                tileSets[k].frameOffset += i;
                ResourceManager.load(tileSets[k].frameOffset);
            } else
            {
                System.out.println("---tileSets null----------  " + k);
            }

    }

    public void release()
    {
        renderer = null;
        if(tileSets != null)
        {
            int i = tileSets.length;
            // A tileset that failed to load is null and has nothing to release.
            for(int j = 0; j < i; j++)
                if(tileSets[j] != null)
                    tileSets[j].release();

        }
        tileSets = null;
        layers = null;
        cellInfos = null;
    }

}
