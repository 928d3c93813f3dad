/*
 * Loads a tile map from a binary resource in stages and then draws it through a viewport. openMap
 * opens the stream, and readStep must then be called with steps 0 to 3 in order. These read the
 * header and the two layers, pass placed objects to the listener, load the cell infos and tilesets
 * and close the stream, and finally size the map and prepare the shared MapRenderer. paint clamps
 * the visible cell range, lets the renderer draw, and paints layers 1 and up tile by tile. viewX
 * and viewY are kept inside the map by setViewPosition.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public class TileMap
{
    /**
     * Directory part of the last opened path, shared statically.
     */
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
    /**
     * Static, so it is shared by every map; it is created on the first step 3 and cleared by
     * release.
     */
    public static MapRenderer renderer;
    /**
     * True from a successful openMap until the final step, an abort by the listener, or an unknown
     * step.
     */
    boolean ready;
    InputStream stream;
    String tileSetNames[];
    /**
     * paint and paintLayers draw only on some values of frame % 3; it is not changed in this
     * class.
     */
    public byte frame;

    public TileMap()
    {
        stream = null;
        tileSetNames = null;
        frame = 0;
    }

    public void setListener(CommandHandler handler)
    {
        listener = handler;
    }

    public TileInfo[] getCellInfos()
    {
        return cellInfos;
    }

    public int getLayerCount()
    {
        return layers.length;
    }

    /**
     * The renderer's region is the smaller of the screen size and the map's pixel size, so a small
     * map is not drawn past its edges.
     */
    public static void initRenderer(TileMap map)
    {
        renderer = new MapRenderer(map);
        renderer.setActive(warned);
        renderer.setRegion(0, 0, Math.min(GameScreen.screenWidth, map.pixelWidth), Math.min(GameScreen.screenHeight, map.pixelHeight));
        renderer.setViewSize(GameScreen.screenWidth, GameScreen.screenHeight);
    }

    public static void flushRenderer(TileMap map)
    {
        renderer.setRegion(0, 0, Math.min(GameScreen.screenWidth, map.pixelWidth), Math.min(GameScreen.screenHeight, map.pixelHeight));
        renderer.flush();
    }

    /**
     * The directory is the text before the last '/', or empty when there is no slash or it is the
     * first character. A ".ini" path is read from the matching ".m" file; for example "/map/a.ini"
     * gives mapDir "/map" and opens "/map/a.m".
     */
    public boolean openMap(String path)
    {
        mapPath = path;
        int slash = path.lastIndexOf(47);
        mapDir = null;
        if(slash < 1)
            mapDir = "";
        else
            mapDir = path.substring(0, slash);
        if(path.endsWith(".ini"))
        {
            path = path.substring(0, path.length() - 4) + ".m";
        }
        stream = getClass().getResourceAsStream(path);
        ready = stream != null;//当地图文件出错时为false，地图文件无错误时为true
        if(!ready)
            System.out.println("\u5730\u56FE\u6587\u4EF6\u8BFB\u53D6\u9519\u8BEF  " + path);
        return ready;
    }

    /**
     * Returns false only when the map is not ready or the listener aborts; an unknown step also
     * returns true but sets ready to false. Read errors are printed and loading continues with the
     * values read so far.
     */
    public boolean readStep(int step)
    {
        if(!ready)
        {   
            return false;
        }
        
        switch(step)
        {
        case 0:
        	try
            {
                cols = GameUtil.readShort(stream, 1);
                rows = GameUtil.readShort(stream, 1);
                System.out.println(("columns = "+cols+"   rows = "+rows));
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            int tileSetCount = 0;
            try
            {
                tileSetCount = GameUtil.readShort(stream, 1);
                System.out.println("tilesConut = "+tileSetCount);//动画数量
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            // The tileset names are kept until step 2, which loads one TileSet per name.
            tileSetNames = new String[tileSetCount];//动画文件名
            for(int i = 0; i < tileSetCount; i++)
                tileSetNames[i] = GameUtil.readString(stream, 0);

            try
            {
                System.out.println(stream.available());
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            layers = new TileLayer[2];//第0层和第1层
            int layerCount = 2;
            for(int i = 0; i < layerCount; i++)
                try
                {
                    // A leading byte of 1 means the layer is stored; otherwise that layer stays
                    // null, and drawing and lookups skip it.
                    if(GameUtil.readByte(stream) == 1)
                        layers[i] = TileLayer.read(stream);
                }
                catch(IOException e)
                {
                    e.printStackTrace();
                }

            break;

        case 1:
            try
            {
                int objectCount = GameUtil.readShort(stream, 1);
                for(int i = 0; i < objectCount; i++)
                {
                    int type = GameUtil.readByte(stream);
                    int index = GameUtil.readByte(stream);
                    int x = GameUtil.readShort(stream, 1);
                    int y = GameUtil.readShort(stream, 1);
                    String params = GameUtil.readString(stream, 0);
                    int extra = GameUtil.readInt(stream, 1);
                    // The listener can abort loading by returning false; the stream is then
                    // closed and later steps return false.
                    if(!listener.onObject(type, index, x, y, params, extra))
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

        case 2:
            
            cellInfos = TileInfo.readCellInfos(stream);
            tileSets = new TileSet[tileSetNames.length];//tilesets 与 tilesetNames大小相同
            for(int i = 0; i < tileSetNames.length; i++)
            {
                System.out.println("tileSetName = /map" + tileSetNames[i]);
                tileSets[i] = TileSet.load("/map" + tileSetNames[i]);
            }

            try
            {
                stream.close();
                stream = null;
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            break;

        case 3:
            // Each cell is 16 pixels square; for example, 30 columns give pixelWidth 480.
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

    /**
     * The tile range covers the view plus one extra column and row for partial tiles. For example,
     * viewX 100 and viewW 240 give columns 6 to 21, with startX at offsetX - 4. The range is
     * clamped to the map.
     */
    public void paint(Graphics g)
    {
        int firstCol = viewX / 16;
        int firstRow = viewY / 16;
        int lastCol = (viewX + viewW) / 16;
        int lastRow = (viewY + viewH) / 16;
        firstCol = Math.min(cols - 1, Math.max(0, firstCol));
        lastCol = Math.min(cols - 1, Math.max(0, lastCol));
        firstRow = Math.min(rows - 1, Math.max(0, firstRow));
        lastRow = Math.min(rows - 1, Math.max(0, lastRow));
        int startX = offsetX + firstCol * 16 - viewX;
        int startY = offsetY + firstRow * 16 - viewY;
        g.clipRect(offsetX, offsetY, viewW, viewH);
       
            if(renderer != null)
            {
               
                // The renderer draws before paintLayers, so layers 1 and up are painted over it;
                // it draws when frame % 3 is 0 or 2.
                renderer.setActive(false);
                renderer.setViewPosition(getViewX(), getViewY());
                renderer.refresh();
                if(frame % 3 == 0 || frame % 3 == 2)
                    renderer.draw(g);
            }
            paintLayers(g, startX, startY, firstCol, firstRow, lastCol, lastRow);
      
    }

    /**
     * Draws layers from index 1 onward, one cell step per column and row. In a cell, tileset
     * number 0 means empty; otherwise the tileset and tile numbers are 1-based.
     */
    public void paintLayers(Graphics g, int startX, int startY, int firstCol, int firstRow, int lastCol, int lastRow)
    {
        int cell = 0;
        int tileIndex = 0;
        int transform = 0;
        int drawY = 0;
        if(layers == null)
            return;
        int firstLayer = 1;//从第1层开始绘制
        for(int layerIndex = firstLayer; layerIndex < layers.length; layerIndex++)
        {
            TileLayer layer = getLayer(layerIndex);
            if(layer == null)
                continue;
            int cellWidth = layer.getCellWidth();
            int cellHeight = layer.getCellHeight();
            int drawX = startX;
            drawY = startY;
            for(int row = firstRow; row <= lastRow; row++)
            {
                for(int col = firstCol; col <= lastCol; col++)
                {
                    cell = layer.getCell(col, row);
                    int tileSetNumber = layer.getTileSetNumber(cell);
                    if(tileSetNumber == 0)
                    {
                        drawX += cellWidth;
                    } else
                    {
                        TileSet set = getTileSet(tileSetNumber - 1);
                        if(set == null)
                        {
                            drawX += cellWidth;
                        } else
                        {
                            tileIndex = layer.getTileNumber(cell) - 1;
                            transform = layer.getTransform(cell);
                            Tile tile = set.getTile(tileIndex);
                            if(tile != null)
                            {
                                // The tile's animation advances even on frames where it is not
                                // drawn; drawing happens only when frame % 3 is 0 or 1.
                                tile.animate();
                                if(frame % 3 == 0 || frame % 3 == 1){
                                    set.draw(null, drawX, drawY, tileIndex, transform);
                                }
                            }
                            drawX += cellWidth;
                        }
                    }
                }

                drawX = startX;
                drawY += cellHeight;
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

    public TileLayer getLayer(int index)
    {
        // The check allows index == layers.length, which then throws ArrayIndexOutOfBoundsException
        // instead.
        if(index < 0 || index > layers.length)
            throw new IndexOutOfBoundsException();
        else
            return layers[index];
    }

    public TileSet getTileSet(int index)
    {
        if(tileSets == null || index > tileSets.length - 1)
            return null;
        else
            return tileSets[index];
    }

    /**
     * Returns null for a missing layer, a negative tileset or tile index, or a tileset that does
     * not exist.
     */
    public Tile getTile(int layerIndex, int col, int row)
    {
        if(layerIndex < 0 || layerIndex > layers.length)
            throw new IndexOutOfBoundsException();
        TileLayer layer = layers[layerIndex];
        if(layer == null)
            return null;
        int setIndex = layer.getTileSetIndex(col, row);
        if(setIndex >= 0)
        {
            TileSet tileset = getTileSet(setIndex);
            if(tileset == null)
                return null;
            int tileIndex = layer.getTileIndex(col, row);
            if(tileIndex >= 0)
                return tileset.getTile(tileIndex);
        }
        return null;
    }

    /**
     * Clamps each coordinate to the range 0 to pixel size minus view size. For example, pixelWidth
     * 480, viewW 240 and x 300 give viewX 240; a map smaller than the view stays at 0.
     */
    public void setViewPosition(int x, int y)
    {
        if(x < 0)
            viewX = 0;
        else
        if(x + viewW > pixelWidth)
        {
            viewX = pixelWidth - viewW;
            if(viewX < 0)
                viewX = 0;
        } else
        {
            viewX = x;
        }
        if(y < 0)
            viewY = 0;
        else
        if(y + viewH > pixelHeight)
        {
            viewY = pixelHeight - viewH;
            if(viewY < 0)
                viewY = 0;
        } else
        {
            viewY = y;
        }
    }

    /**
     * Only negative sizes are changed, to 0; a view larger than the map is kept as it is.
     */
    public void setViewSize(int w, int h)
    {
        if(w < 0)
            viewW = 0;
        else
        if(w > pixelWidth)
            viewW = w;
        else
            viewW = w;
        if(h < 0)
            viewH = 0;
        else
        if(h > pixelHeight)
            viewH = h;
        else
            viewH = h;
    }

    public void scrollBy(int dx, int dy)
    {
        setViewPosition(viewX + dx, viewY + dy);
    }

    public int getViewX()
    {
        return viewX;
    }

    public int getViewY()
    {
        return viewY;
    }

    /**
     * Adds offset to every loaded tileset's image id and loads the resource for the new id;
     * missing tilesets are reported and skipped.
     */
    public void shiftTileImages(int offset)
    {
        if(tileSets == null)
            return;
        int count = tileSets.length;
        for(int k = 0; k < count; k++)
            if(tileSets[k] != null)
            {
                tileSets[k].imageId += offset;
                ResourceManager.load(tileSets[k].imageId);
            } else
            {
                System.out.println("---tileSets null----------  " + k);
            }

    }

    /**
     * Clearing the static renderer makes the next map's step 3 create a new one sized for that
     * map.
     */
    public void release()
    {
        renderer = null;
        if(tileSets != null)
        {
            int count = tileSets.length;
            // A tileset that failed to load is null and has nothing to release.
            for(int i = 0; i < count; i++)
                if(tileSets[i] != null)
                    tileSets[i].release();

        }
        tileSets = null;
        layers = null;
        cellInfos = null;
    }

}
