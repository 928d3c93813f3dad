# Warp from the field to the village.
main:
map.loadMap /map/village.m
main.showMap
map.showMapName 村庄
map.setPlayerTo 7 16 0 false
map.addTouchScript npc 3 5 5 7
map.setControl true
main.return
end
