# Warp from the field to the village.
main:
map.loadMap /map/village.m
main.showMap
map.showMapName 村庄
map.setPlayerTo 7 26 0 false
map.addTouchScript npc 3 5 5 7
map.addBldg 7 1 /map/npc.sprite /map/npc.png "" 200 272 0 272
map.addTouchScript shop 11 15 13 17
map.addBox 0 0 /gamess/box.s 11 5
map.addScriptTile /gamess/sign.s 9 22
map.setControl true
main.return
end
