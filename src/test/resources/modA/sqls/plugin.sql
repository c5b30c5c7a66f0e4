select '{strs.stringToLinkedList(word, ',').size()}' n, '{entity.findDialect()}' dialect
