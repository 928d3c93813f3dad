# The village's treasure box (map.addBox, box label 0): it opens once, and its state stays in
# box label 0, so an opened box stays open.
main:
map.getBoxLabel 0
if 1 empty
map.openBox 0 1
map.addBoxProp 1 100 4 1
map.addBoxProp 50 100 6 1
main.return
end

empty:
map.toMapCue 宝箱是空的
main.return
end
