# Touch tiles: each label is a tag given to map.addTouchScript.
npc:
main.say "村民：田野里有怪物出没，出门前小心！" -1 0 1
main.return
end
