# The main menu. "init" runs each time the menu opens, "main" when an entry is chosen.
init:
note.initMenuWord 开始游戏 继续游戏 游戏帮助 音乐设置 更多游戏 退出游戏 6
note.setExitUrl http://localhost/
end

main:
note.getMenuSelect
if 0 newgame
note.getMenuSelect
if 1 continue
note.getMenuSelect
if 2 help
note.getMenuSelect
if 3 music
note.getMenuSelect
if 4 more
note.setMainState 4
end

newgame:
main.toEffect 1
note.clearMainMenu
main.initGame
main.subtitles false "那一年，村外的田野里出现了怪物。村里的年轻人，背起行囊出发了……"
map.loadMap /map/village.m
main.showMap
map.showMapName 村庄
map.setPlayerTo 9 19 0 false
map.addTouchScript npc 3 5 5 7
map.addBldg 7 1 /map/npc.sprite /map/npc.png "" 200 272 0 272
map.addTouchScript shop 11 15 13 17
map.addBox 0 0 /gamess/box.s 11 5
map.addScriptTile /gamess/sign.s 9 22
map.addMission 田野的怪物 "村民说田野里有怪物出没。沿着村里的小路往南走，去田野看看。"
main.toEffect 0
map.setMapView 4 6 true
map.setViewToPlayer true
map.setPlayerRoute u3l2 true 1
map.setControl true
main.return
end

continue:
note.setMainState 2
end

help:
note.toHelp
end

music:
note.setMainState 7
end

more:
note.setMore http://localhost/ true
end
