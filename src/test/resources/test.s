# Script used by ScriptTest.
main:
test.add 2 3
if 5 sum
test.note wrong
end
sum:
test.note "five found"
test.wait
test.note resumed
other:
test.note "ran into the next label"
