# Warp from the village to the field, where the wolf king waits on the path.
# The fight sections run in turn: each check reopens this script at "fight"+N, N counting the
# checks asked for since clearFightCount.
main:
# The map's spawn with index 1 takes its row from table 1: an archer (0 ends the table).
map.setEnemyID 3 100 0 0 2 1
map.loadMap /map/field.m
main.showMap
map.showMapName 田野
map.setPlayerTo 3 7 3 false
map.addEnemy 5 9 12 7 2 false
map.clearFightCount
map.getEnemyHp -9 50
map.setControl true
main.return
end

# The wolf king at half his hp calls an archer and a slime.
fight0:
main.say "狼王：小的们，上！" -1 0 1
map.addEnemy 3 8 14 4 2 false
map.addEnemy 1 8 14 10 2 false
map.getEnemyHp -9 0
main.return
end

# The wolf king is dead; the fight ends with his helpers.
fight1:
map.getEnemyNum -8 0
main.return
end

fight2:
main.say "获得：重生十字章" -1 0 1
main.addProp 13 4 1
map.getPlayerHp 30
main.return
end

fight3:
main.say "生命不足三成，小心！" -1 0 1
main.return
end
