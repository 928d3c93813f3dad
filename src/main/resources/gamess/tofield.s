# Warp from the village to the field.
main:
map.loadMap /map/field.m
main.showMap
map.showMapName 田野
map.setPlayerTo 3 7 3 false
map.setControl true
main.return
end
