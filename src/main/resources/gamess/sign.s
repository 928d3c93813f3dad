# The sign by the village path (map.addScriptTile).
main:
main.say "告示：沿着小路往南走，就是田野。" -1 0 1
main.return
end
